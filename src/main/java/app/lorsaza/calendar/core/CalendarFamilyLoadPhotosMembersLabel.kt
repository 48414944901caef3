/*
 * Draws the "Load Photos members" label for row-based controls.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CalendarFamilyLoadPhotosMembersLabel {
    /**
     * Callable only with a RowScope receiver.
     */
    @Composable
    fun RowScope.Label() {
        Text(calendarText("Load Photos members"))
    }
}
