/*
 * Supplies the "Share link" label as row content.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CalendarFamilyShareLinkLabel {
    @Composable
    fun RowScope.Label() {
        // Text shows calendarText's output for this string.
        Text(calendarText("Share link"))
    }
}
