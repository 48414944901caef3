/*
 * Shows the "Remove member" label text inside a row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CalendarFamilyRemoveMemberLabel {
    @Composable
    fun RowScope.Label() {
        // Text shows whatever calendarText returns for this literal.
        Text(calendarText("Remove member"))
    }
}
