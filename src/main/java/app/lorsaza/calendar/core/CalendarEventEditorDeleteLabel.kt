/*
 * Labels the delete control from deleting: "Keep event" while true, otherwise "Delete".
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun CalendarEventEditor.DeleteLabel() {
    Text(
        calendarText(
            if (deleting.value) "Keep event" else "Delete",
        ),
    )
}
