/*
 * Draws the save button and runs the same configure-and-save sequence as the save coroutine block,
 * with one addition: the leaving flag is cleared whether the save succeeds or fails, and a failure
 * stores its message in the error state.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Saves the local settings and closes the screen once saving succeeded.
@Composable
internal fun CalendarLocalMediaSettingsSaveButton(
    coroutine: CoroutineScope,
    manager: CalendarMediaManager,
    draftState: MutableState<MediaSettings>,
    baselineState: MutableState<MediaSettings>,
    onClose: () -> Unit,
    savingState: MutableState<Boolean>,
    leavingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    validState: MutableState<Boolean>,
) {
    // Raising the saving flag before launching disables the button at once, so a second tap cannot
    // start a concurrent save.
    TextButton(onClick = {
        savingState.value = true
        coroutine.launch {
            try {
                val settings = draftState.value
                manager.configureLocal(settings)
                manager.saveEditingSettings("local", null)
                baselineState.value = draftState.value
                leavingState.value = false
                onClose()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                errorState.value = exception.message
                leavingState.value = false
            } finally {
                // Cleared on success, failure and cancellation alike, so the button re-enables
                // whenever the draft is still valid.
                savingState.value = false
            }
        }
    }, enabled = validState.value && !savingState.value) { Text(calendarText("Save")) }
}
