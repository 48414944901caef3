/*
 * Renders a row label, usable only inside a Row scope, whose text is picked by the alwaysDisplays
 * flag.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CalendarDisplayEntryLabel(alwaysDisplays: Boolean) {
    Text(calendarText(if (alwaysDisplays) "Calendar displays" else "Connect display"))
}
