/*
 * Draws the "Create another family" label inside a row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CalendarFamilyCreateAnotherFamilyLabel {
    @Composable
    fun RowScope.Label() {
        // Text displays the value calendarText returns.
        Text(calendarText("Create another family"))
    }
}
