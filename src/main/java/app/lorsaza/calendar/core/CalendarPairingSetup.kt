/*
 * The display's side of pairing: the setup code and a QR image of the pairing link for a phone to
 * scan, how far the pairing has come, and a new code once the old one has expired or was dropped.
 * The page around it polls the model and shows the model's error; this composable only reads the
 * state it is given and asks the model for a new pairing.
 */
package app.lorsaza.calendar.core

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

@Composable
fun CalendarPairingSetup(model: CalendarModel, state: CalendarState) {
    val pairing = state.pairing
    val presentation = LocalCalendarPresentation.current
    // The image is drawn once per link. A blank link, or one the encoder refuses, draws none.
    val image = remember(pairing?.url) { pairing?.url?.takeIf { it.isNotBlank() }?.let(::calendarPairingImage) }
    val expiresAt = pairing?.expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
    // Set once the clock passes the code's expiry; a new code or expiry starts it false again.
    var expired by remember(pairing?.code, expiresAt) { mutableStateOf(false) }
    LaunchedEffect(pairing?.code, expiresAt) {
        if (expiresAt != null && pairing?.confirmed != true) {
            delay((expiresAt.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(0))
            expired = true
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        if (pairing == null) {
            // No code yet: one is being requested, or the last one failed, expired or was dropped.
            if (state.busy) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                    Text(calendarText("Connecting…"), modifier = Modifier.testTag("calendar.pairing.status"))
                }
            } else {
                NewCodeButton(model, state)
            }
            return@Column
        }
        image?.let { Column(Modifier.testTag("calendar.pairing.qr")) { CalendarPairingSetupImage(it) } }
        Text(calendarText("Setup code"), color = CalendarDesign.muted)
        Column(Modifier.testTag("calendar.pairing.code")) { CalendarPairingDigits(pairing.code) }
        val status = when {
            pairing.confirmed -> calendarText("Connected to {0}", listOf(pairing.householdName.orEmpty()))
            pairing.claimed -> listOfNotNull(calendarText("Connecting…"), pairing.householdName, pairing.claimantName).joinToString(" · ")
            expired -> calendarText("Expired")
            expiresAt != null -> calendarText("Waiting for confirmation") + " · " + calendarText("Expires {0}", listOf(expiresAt.atZone(ZoneId.systemDefault()).let { CalendarPresentationPolicy.clock(it.hour, it.minute, presentation.twelve, presentation.locale) }))
            else -> calendarText("Waiting for confirmation")
        }
        Text(status, color = if (expired && !pairing.claimed) CalendarDesign.roseText else CalendarDesign.ink, modifier = Modifier.testTag("calendar.pairing.status"))
        if (expired && !pairing.claimed) NewCodeButton(model, state)
    }
}

// Asks the model for a fresh pairing, which replaces the one shown.
@Composable
private fun NewCodeButton(model: CalendarModel, state: CalendarState) {
    Button(onClick = { model.beginPairing() }, enabled = !state.busy, modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.pairing.new")) {
        Text(calendarText("Retry"))
    }
}

// The pairing link as a QR code, 512 pixels square.
private fun calendarPairingImage(url: String): Bitmap? =
    runCatching { BarcodeEncoder().encodeBitmap(url, BarcodeFormat.QR_CODE, 512, 512) }.getOrNull()
