/*
 * Lays out the category part of the event editor: an optional heading, a wrapping row of category
 * chips, a free-text "category" field, and a button that saves the typed text as a new category.
 * The chips and the field get the same draft and classificationChanged states, so a chip tap and
 * typed text both land in the one draft. The save button goes to the model directly and appears
 * only when the trimmed text is new.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds every input as a field so the section can be passed around as a plain composable lambda;
 * the MutableState fields belong to the caller, and writes to them drive its recomposition.
 */
private class CategoryEditorContent(
    private val displayLayout: Boolean,
    private val category: String,
    private val categoryChoices: List<CalendarCategoryAppearance>,
    private val write: Boolean,
    private val categoryOptions: List<String>,
    private val classificationChanged: MutableState<Boolean>,
    private val draft: MutableState<JsonObject>,
    private val state: CalendarState,
    private val model: CalendarModel,
    private val editedDateFields: MutableState<Set<String>>,
    private val expandedNotes: MutableState<Boolean>,
    private val presentation: CalendarPresentationPolicy.Resolved,
    private val pickingTime: MutableState<Pair<String, LocalDate>?>,
    private val today: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The heading is left out in display layout, where the chips appear without a label.
        if (!displayLayout) {
            Text(calendarText("Category"))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CategoryChipsContent(
                category,
                categoryChoices,
                write,
                categoryOptions,
                classificationChanged,
                draft,
            )
        }
        // The key "category" makes this field edit the same draft entry the chips set.
        calendarEventEditorField(
            write = write,
            state = state,
            displayLayout = displayLayout,
            categoryChoices = categoryChoices,
            draft = draft,
            expandedNotes = expandedNotes,
            classificationChanged = classificationChanged,
            today = today,
            presentation = presentation,
            editedDateFields = editedDateFields,
            pickingTime = pickingTime,
            key = "category",
            label = "New category",
        )
        // Trimming makes whitespace-only input count as empty, and " Work " matches an existing
        // "work" option under the case-insensitive check below.
        val cleanCategory = category.trim()
        // Offer to save the typed category when it isn't already one of the options.
        if (
            !model.isSharedDisplay &&
            write &&
            cleanCategory.isNotEmpty() &&
            categoryOptions.none { it.equals(cleanCategory, ignoreCase = true) }
        ) {
            // Keying on cleanCategory rebuilds the click handler whenever the text changes;
            // without it the button would save a stale title.
            val addCategory = remember(model, cleanCategory) {
                {
                    // Sends the trimmed title as {"title": ...} under the "category" kind, apart
                    // from the draft event.
                    model.save(
                        "category",
                        buildJsonObject { put("title", cleanCategory) },
                    )
                }
            }
            TextButton(
                onClick = addCategory,
                // Category titles are limited to 80 characters.
                enabled = !state.busy && cleanCategory.length <= 80,
            ) {
                categoryAddLabel()
            }
        }
    }
}
