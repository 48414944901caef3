/*
 * Provides the "Save member" label for use within a row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CalendarFamilySaveMemberLabel {
    /**
     * Requires a RowScope receiver to call.
     */
    @Composable
    fun RowScope.Label() {
        Text(calendarText("Save member"))
    }
}
