/*
 * Renders a New note button that leaves edit mode and asks the manager to save a draft with null
 * content under the given id.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class CreateDraftButton(
    private val editing: MutableState<JsonObject?>,
    private val coroutine: CoroutineScope,
    private val manager: CalendarMediaManager,
    private val id: String,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // editing is cleared at once, before the launched save runs or fails; unlike Save, only
        // busy is checked here, not offline state.
        TextButton(
            onClick = {
                editing.value = null

                coroutine.launch {
                    manager.saveDraft(
                        id,
                        null
                    )
                }
            },
            enabled = !busy.value,
            content = { Text(calendarText("New note")) }
        )
    }
}
