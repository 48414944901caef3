/*
 * Shows a settings card for checking, downloading and installing app updates, drawn entirely from
 * one CalendarUpdateState snapshot. The stateful entry point gets the shared updater, collects its
 * state flow and passes the updater's actions down as callbacks. The stateless content function
 * renders only from the state and callbacks it receives, so a fixed state is enough to preview or
 * test it. The phase decides which status line, progress bar and buttons appear, while the
 * release, error and byte counts fill in the details. Upgrading needs an Activity, which is found
 * by unwrapping the composition's Context.
 */
package app.lorsaza.calendar.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId

// Unwraps ContextWrapper layers until an Activity is found; stops on a self-referencing wrapper.
private fun Context.updateActivity(): Activity? {
    var current = this
    while (current !is Activity) {
        // A Context that is neither an Activity nor a ContextWrapper ends the search with null.
        val wrapper = current as? ContextWrapper ?: return null
        // A wrapper whose base is itself would otherwise loop forever, so it is treated as having
        // no Activity.
        if (wrapper.baseContext === current) return null
        current = wrapper.baseContext
    }
    return current
}

@Composable
fun CalendarUpdateSettings(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The remember key is the application context, not the Activity context, so the updater is
    // looked up again only when the application context changes.
    val updater = remember(context.applicationContext) { CalendarAppUpdater.get(context) }
    val state by updater.state.collectAsState()
    // Activity is null outside an Activity-backed context. In that case canInstall is false, the
    // upgrade button is disabled, and onUpgrade does nothing.
    val activity = context.updateActivity()
    // Each callback goes straight to the updater, and the card sees the outcome only through the
    // next state the flow emits.
    CalendarUpdateSettingsContent(
        state = state,
        onCheck = { updater.check(true) },
        onUpgrade = { activity?.let(updater::upgrade) },
        onCancel = updater::cancelDownload,
        onAutoCheck = updater::setAutoCheck,
        canInstall = activity != null,
        modifier = modifier,
    )
}

/**
 * Holds no state of its own: the same state and callbacks always produce the same card. canInstall
 * defaults to true, so previews and tests get an enabled upgrade button without supplying an
 * Activity.
 */
@Composable
fun CalendarUpdateSettingsContent(
    state: CalendarUpdateState,
    modifier: Modifier = Modifier,
    onCheck: () -> Unit,
    onUpgrade: () -> Unit,
    onCancel: () -> Unit,
    onAutoCheck: (Boolean) -> Unit,
    canInstall: Boolean = true,
) {
    val presentation = LocalCalendarPresentation.current
    // transferring covers the only phases in which the cancel button appears.
    val transferring = state.phase in setOf(CalendarUpdatePhase.DOWNLOADING, CalendarUpdatePhase.VERIFYING)
    val installing = state.phase == CalendarUpdatePhase.INSTALLING
    // The zone id is read on every composition and used as a remember key, so a change of system
    // time zone reformats the last-checked time.
    val zoneId = ZoneId.systemDefault().id
    // lastChecked is recomputed only when the timestamp, presentation or zone changes. The
    // epoch-millisecond value becomes an ISO-8601 string through Instant.toString before the
    // presentation policy formats it for the zone.
    val lastChecked = remember(state.lastCheckedAt, presentation, zoneId) {
        state.lastCheckedAt?.let {
            CalendarPresentationPolicy.instant(Instant.ofEpochMilli(it).toString(), zoneId, presentation)
        }
    }
    // Downloaded bytes are clamped to 0..total first, so the percent stays within 0..100. Integer
    // division truncates: 3,000,000 of 12,000,000 gives 300,000,000 / 12,000,000 = 25, and 99.9%
    // shows as 99. A total of 0 or less yields 0, which avoids dividing by zero.
    val progressPercent = if (state.totalBytes > 0) ((state.downloadedBytes.coerceIn(0, state.totalBytes) * 100L) / state.totalBytes).toInt() else 0
    // This is the same ratio as a float for the progress bar, clamped to 0..1; for example,
    // 3,000,000 of 12,000,000 gives 0.25.
    val progress = if (state.totalBytes > 0) (state.downloadedBytes.toFloat() / state.totalBytes).coerceIn(0f, 1f) else 0f
    Card(
        modifier = modifier.fillMaxWidth().testTag("calendar.update.settings"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CalendarDesign.surface),
        border = BorderStroke(1.dp, CalendarDesign.line),
    ) {
        Column(Modifier.padding(CalendarDesign.cardPadding), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(calendarText("Software update"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                calendarText("Current version \u00b7 {0}", listOf(state.installedVersion)),
                modifier = Modifier.testTag("calendar.update.current"),
                color = CalendarDesign.muted,
            )
            state.release?.let { Text(calendarText("Latest version \u00b7 {0}", listOf(it.version)), modifier = Modifier.testTag("calendar.update.latest")) }
            Text(
                lastChecked?.let { calendarText("Last checked \u00b7 {0}", listOf(it)) } ?: calendarText("Not checked yet"),
                modifier = Modifier.testTag("calendar.update.checked"),
                color = CalendarDesign.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    Modifier.weight(1f).padding(end = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(calendarText("Automatic update checks"), fontWeight = FontWeight.Medium)
                    Text(
                        calendarText("Automatically check every 12 hours. Updates are downloaded only when you choose to upgrade."),
                        style = MaterialTheme.typography.bodySmall,
                        color = CalendarDesign.muted,
                    )
                }
                Switch(
                    checked = state.autoCheck,
                    onCheckedChange = onAutoCheck,
                    modifier = Modifier.testTag("calendar.update.automatic"),
                )
            }
            // A polite live region makes screen readers announce status and error changes without
            // interrupting the user.
            Column(
                Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (state.phase) {
                    CalendarUpdatePhase.CHECKING -> {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text(calendarText("Checking for updates\u2026"), modifier = Modifier.testTag("calendar.update.status"))
                    }
                    CalendarUpdatePhase.CURRENT -> Text(calendarText("Your app is up to date."), modifier = Modifier.testTag("calendar.update.status"), color = CalendarDesign.primary)
                    // AVAILABLE without a release shows no status line. The size divides bytes by
                    // 1,048,576, so 15,728,640 bytes reads as 15.
                    CalendarUpdatePhase.AVAILABLE -> state.release?.let {
                        Text(
                            calendarText("Version {0} is available \u00b7 {1} MB", listOf(it.version, CalendarPresentationPolicy.number(it.bytes / 1_048_576.0, presentation.locale, 1))),
                            modifier = Modifier.testTag("calendar.update.status"),
                            fontWeight = FontWeight.Bold,
                            color = CalendarDesign.primary,
                        )
                    }
                    CalendarUpdatePhase.DOWNLOADING -> {
                        // The lambda reads the fraction computed above, which is clamped, so a
                        // byte count beyond the total still draws a full bar.
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().testTag("calendar.update.progress"))
                        Text(calendarText("Downloading update \u00b7 {0}%", listOf(CalendarPresentationPolicy.number(progressPercent, presentation.locale))), modifier = Modifier.testTag("calendar.update.status"))
                    }
                    CalendarUpdatePhase.VERIFYING -> {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text(calendarText("Verifying update\u2026"), modifier = Modifier.testTag("calendar.update.status"))
                    }
                    CalendarUpdatePhase.READY -> Text(calendarText("Ready to install"), modifier = Modifier.testTag("calendar.update.status"), fontWeight = FontWeight.Bold)
                    CalendarUpdatePhase.AWAITING_PERMISSION -> Text(calendarText("Allow Lorsaza Calendar to install updates, then return here."), modifier = Modifier.testTag("calendar.update.status"))
                    CalendarUpdatePhase.INSTALLING -> {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text(calendarText("Preparing Android installer\u2026"), modifier = Modifier.testTag("calendar.update.status"))
                    }
                    // IDLE and FAILED have no status line; a failure is shown only through the
                    // error text below.
                    CalendarUpdatePhase.IDLE,
                    CalendarUpdatePhase.FAILED,
                    -> Unit
                }
                // A null or blank error shows nothing; any other error is passed through
                // calendarErrorText first.
                state.error?.takeIf(String::isNotBlank)?.let {
                    Text(calendarErrorText(it), modifier = Modifier.testTag("calendar.update.error"), color = CalendarDesign.errorText)
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The check button is hidden while a download, verification or install is running.
                // During CHECKING it stays visible but disabled, which blocks a second check from
                // starting.
                if (state.phase !in setOf(CalendarUpdatePhase.DOWNLOADING, CalendarUpdatePhase.VERIFYING, CalendarUpdatePhase.INSTALLING)) {
                    OutlinedButton(
                        onClick = onCheck,
                        enabled = state.phase != CalendarUpdatePhase.CHECKING,
                        modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.update.check"),
                    ) {
                        Text(calendarText("Check for updates"))
                    }
                }
                // Upgrade is offered only when a release is known, so FAILED without a release has
                // no retry. The label follows the phase: permission, continue, retry, or update
                // now for AVAILABLE.
                if (state.release != null && state.phase in setOf(CalendarUpdatePhase.AVAILABLE, CalendarUpdatePhase.READY, CalendarUpdatePhase.AWAITING_PERMISSION, CalendarUpdatePhase.FAILED)) {
                    Button(
                        onClick = onUpgrade,
                        enabled = canInstall,
                        modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.update.upgrade"),
                    ) {
                        Text(calendarText(
                            when (state.phase) {
                                CalendarUpdatePhase.AWAITING_PERMISSION -> "Allow app installation"
                                CalendarUpdatePhase.READY -> "Continue installation"
                                CalendarUpdatePhase.FAILED -> "Retry update"
                                else -> "Update now"
                            }
                        ))
                    }
                }
                // Cancel appears only during download and verification. Once installing starts, no
                // cancel is offered.
                if (state.phase in setOf(CalendarUpdatePhase.DOWNLOADING, CalendarUpdatePhase.VERIFYING)) {
                    OutlinedButton(onClick = onCancel, modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.update.cancel")) {
                        Text(calendarText(if (state.phase == CalendarUpdatePhase.DOWNLOADING) "Cancel download" else "Cancel"))
                    }
                }
            }
            // The install notice appears whenever a release is known or a transfer or install is
            // under way, including for FAILED with a release.
            if (state.release != null || transferring || installing) {
                Text(
                    calendarText("Android will ask you to confirm installation. Your calendar and settings will be kept."),
                    style = MaterialTheme.typography.bodySmall,
                    color = CalendarDesign.muted,
                )
            }
        }
    }
}
