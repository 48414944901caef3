/*
 * Renders the Select button that commits the proposed category into the event draft under the
 * category key through putDraftField, along with the category choices and change flag. It then
 * closes the chooser by clearing chooseCategory.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun CalendarEventEditorCategoryButton(categoryChoices: List<CalendarCategoryAppearance>, state: CalendarState, proposedCategory: MutableState<String>, classificationChanged: MutableState<Boolean>, draft: MutableState<JsonObject>, chooseCategory: MutableState<Boolean>, creatingCategory: MutableState<Boolean>) {
    // Stays disabled while busy or while a new category is being created.
    Button(onClick = { putDraftField(categoryChoices, classificationChanged, draft, "category", JsonPrimitive(proposedCategory.value)); chooseCategory.value = false }, enabled = !state.busy && !creatingCategory.value) { Text(calendarText("Select")) }
}
