/*
 * Renders the "Create selected Calendar invitations" label inside a row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CalendarFamilyCreateSelectedInvitationsLabel {
    @Composable
    fun RowScope.Label() {
        // Routed through calendarText, then shown by Text.
        Text(calendarText("Create selected Calendar invitations"))
    }
}
