/*
 * Renders a Save button that saves null editing settings under the key "device:" plus the
 * manifest's device id, then hands the current settings value to save.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SaveButton(
    scope: CoroutineScope,
    manager: CalendarMediaManager,
    manifest: MediaManifest,
    save: (MediaSettings) -> Unit,
    settings: MutableState<MediaSettings>,
    busy: Boolean,
    valid: MutableState<Boolean>,
) {
    // The settings write is launched on scope and not awaited, so save runs before it finishes;
    // the button is enabled only when busy is false and valid holds true.
    Button(
        onClick = {
            scope.launch { manager.saveEditingSettings("device:${manifest.deviceId}", null) }
            save(settings.value)
        },
        enabled = !busy && valid.value,
    ) { Text(text = calendarText("Save")) }
}
