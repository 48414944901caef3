/*
 * Shows the "Revoke invitation" label as row content.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CalendarFamilyRevokeInvitationLabel {
    /**
     * Invoked only with a RowScope receiver in scope.
     */
    @Composable
    fun RowScope.Label() {
        Text(calendarText("Revoke invitation"))
    }
}
