/*
 * Displays the "Join family" label as content of a row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CalendarFamilyJoinFamilyLabel {
    @Composable
    fun RowScope.Label() {
        // Text receives calendarText's result for this literal.
        Text(calendarText("Join family"))
    }
}
