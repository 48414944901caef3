/*
 * Shows a "Reconnect {0}" label for a connection: provider "google" shows Google, and every other
 * provider value shows Outlook.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReconnectButtonLabel(
    connection: IntegrationConnection,
) {
    Text(calendarText("Reconnect {0}",
        listOf(if (connection.provider == "google") "Google" else "Outlook")
    ))
}
