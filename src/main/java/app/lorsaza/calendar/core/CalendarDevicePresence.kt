/*
 * One muted line under a device's name: "Online" or "Offline", then when the device was last seen,
 * as a civil date and clock in this phone's zone ("Never" when it has not been seen yet).
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.ZoneId

@Composable
internal fun CalendarDevicePresence(lastSeen: String?, offline: Boolean) {
    val presentation = LocalCalendarPresentation.current
    val seen = lastSeen?.let { CalendarPresentationPolicy.instant(it, ZoneId.systemDefault().id, presentation) }
        ?: calendarText("Never")
    Text(
        "${calendarText(if (offline) "Offline" else "Online")} · $seen",
        color = if (offline) CalendarDesign.warningText else CalendarDesign.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
