/*
 * Displays the "Create invitation link" label in a row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CalendarFamilyCreateInvitationLinkLabel {
    /**
     * Only callable where RowScope is the receiver.
     */
    @Composable
    fun RowScope.Label() {
        Text(calendarText("Create invitation link"))
    }
}
