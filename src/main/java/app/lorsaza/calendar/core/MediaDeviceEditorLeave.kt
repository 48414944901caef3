/*
 * Draws a cancel button whose only effect is setting the shared leavingState to false; it calls no
 * close action and changes no other state.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MediaDeviceEditorLeave(
    private val leavingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
          TextButton(onClick = { leavingState.value = false }) {
              Text(calendarText("Cancel"))
          }
    }
}
