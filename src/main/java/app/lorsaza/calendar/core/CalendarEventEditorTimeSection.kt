/*
 * Draws the time part of the event editor, with the time option controls above and diagnostics
 * below. Both parts get the same draft state, so a change made through the options shows in the
 * diagnostics on the next recomposition. The diagnostics also need the snapshot, preview text,
 * model and draftId, which the options don't use.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

private class CalendarEventEditorTimeSection(
    private val categoryChoices: List<CalendarCategoryAppearance>,
    private val write: Boolean,
    private val state: CalendarState,
    private val displayLayout: Boolean,
    private val draft: MutableState<JsonObject>,
    private val expandedNotes: MutableState<Boolean>,
    private val classificationChanged: MutableState<Boolean>,
    private val today: String,
    private val presentation: CalendarPresentationPolicy.Resolved,
    private val editedDateFields: MutableState<Set<String>>,
    private val pickingTime: MutableState<Pair<String, LocalDate>?>,
    private val snapshot: Snapshot,
    private val preview: String,
    private val model: CalendarModel,
    private val draftId: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // These settings write into the shared draft and editedDateFields states, which the caller
        // owns.
        calendarEventEditorTimeOptions(
            categoryChoices = categoryChoices,
            write = write,
            state = state,
            displayLayout = displayLayout,
            draft = draft,
            expandedNotes = expandedNotes,
            classificationChanged = classificationChanged,
            today = today,
            presentation = presentation,
            editedDateFields = editedDateFields,
            pickingTime = pickingTime,
        )
        calendarEventEditorTimeDiagnostics(snapshot, preview, model, draftId, draft)
    }
}
