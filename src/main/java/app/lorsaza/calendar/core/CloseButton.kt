/*
 * Renders a Close button that saves null editing settings for the manifest's device key, then
 * calls close.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CloseButton(
    scope: CoroutineScope,
    manager: CalendarMediaManager,
    manifest: MediaManifest,
    close: () -> Unit,
    busy: Boolean,
) {
    // close runs without waiting for the launched write; unlike Save, only busy disables the
    // button.
    TextButton(
        onClick = {
            scope.launch { manager.saveEditingSettings("device:${manifest.deviceId}", null) }
            close()
        },
        enabled = !busy,
    ) { Text(text = calendarText("Close")) }
}
