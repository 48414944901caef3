/*
 * Draws a title row: a CalendarGlyph built from section and the primary colour, then a 6 dp gap,
 * then the title run through calendarText in ink colour.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CalendarDeviceTitleContent(
    private val section: String,
    private val title: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        CalendarGlyph(section, 19, CalendarDesign.primary)
        Spacer(Modifier.width(6.dp))
        Text(calendarText(title), color = CalendarDesign.ink)
    }
}
