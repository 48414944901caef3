/*
 * Renders a Save text button for a calendar note draft; clicking it hands saveDraftAction, with
 * the manager, id, raw JSON, id list and editing state, to calendarMediaWorkspaceRun together with
 * the coroutine scope and the busy and error states.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class SaveDraftButton(
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val coroutine: CoroutineScope,
    private val manager: CalendarMediaManager,
    private val id: String,
    private val raw: JsonObject,
    private val ids: List<String>,
    private val editing: MutableState<JsonObject?>,
    private val state: CalendarState
) {
@Composable
    operator fun invoke() {
            // The button is enabled only while not busy, not offline and with a non-blank title;
            // raw must hold a "title" primitive, or composing throws.
            TextButton(
                onClick = {
                    runCalendarMediaArchive(
                        coroutine,
                        busy,
                        error
                    ) {
                        saveDraftAction(
                            manager,
                            id,
                            raw,
                            ids,
                            editing
                        )
                    }
                },
                enabled = !busy.value && !state.offline && !raw["title"]!!.jsonPrimitive.content.isBlank()
            ) {
                // The label goes through calendarText, as in the other buttons.
                Text(calendarText("Save"))
            }
    }
}
