/*
 * Draws a cancel button that first resets the shared leavingState to false and then calls close,
 * so the flag is cleared before the close action runs.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MediaDeviceEditorClose(
    private val close: () -> Unit,
    private val leavingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
          TextButton(onClick = {
              leavingState.value = false
              close()
          }) { Text(calendarText("Cancel")) }
    }
}
