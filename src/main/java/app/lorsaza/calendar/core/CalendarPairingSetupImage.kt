/*
 * Draws a given Android Bitmap as a fixed-size pairing code image meant to be scanned by a phone.
 */
package app.lorsaza.calendar.core

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
internal fun CalendarPairingSetupImage(bitmap: Bitmap) {
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = calendarText("Scan this Calendar code with your phone"),
        modifier = Modifier.padding(12.dp).size(200.dp),
    )
}
