/*
 * A row label for removing a calendar source, worded by the source's kind.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.RemoveSourceLabel(source: CalendarSource) {
    // Any kind except exactly "holidays" shows the empty-calendar wording.
    Text(calendarText(if (source.kind == "holidays") "Remove source and holidays" else "Remove empty calendar"))
}
