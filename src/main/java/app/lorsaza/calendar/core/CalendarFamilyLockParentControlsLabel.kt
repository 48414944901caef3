/*
 * Renders the "Lock parent controls" label as row content.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CalendarFamilyLockParentControlsLabel {
    /**
     * Needs a RowScope receiver, such as a Row body.
     */
    @Composable
    fun RowScope.Label() {
        Text(calendarText("Lock parent controls"))
    }
}
