/*
 * Composable that gathers the editor's fit, x/y position, inherit and caption states into one save
 * call on tap, with the button disabled while busy.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun MediaPresentationEditorSaveButton(
    save: (String, Double, Double, Long, Boolean, String?) -> Unit,
    fitState: MutableState<String>,
    xState: MutableFloatState,
    yState: MutableFloatState,
    current: MediaAssetPresentation?,
    inheritState: MutableState<Boolean>,
    libraryCaptionState: MutableState<Boolean>,
    captionState: MutableState<String>,
    busy: Boolean,
) {
    // Keyed on the state holders rather than their values, so the click reads current values. For
    // example, a library caption gives a null caption, and with no current presentation the
    // version sent is 0.
    val onClick = remember(save, fitState, xState, yState, current, inheritState, libraryCaptionState, captionState) {
        {
            save(
                fitState.value,
                xState.floatValue.toDouble(),
                yState.floatValue.toDouble(),
                current?.version ?: 0L,
                inheritState.value,
                if (libraryCaptionState.value) null else captionState.value,
            )
        }
    }
    Button(enabled = !busy, onClick = onClick) { Text(calendarText("Save")) }
}
