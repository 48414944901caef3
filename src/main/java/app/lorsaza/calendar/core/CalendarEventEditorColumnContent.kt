/*
 * Shows a scrollable list of category radio buttons. Choosing one writes it into proposedCategory.
 * An add flow, toggled by creatingCategory, either reuses a matching option or saves a new
 * category through the model. The caller owns all three MutableState holders, and this composable
 * only reads and writes them.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun CalendarEventEditorColumnContent(options: List<String>, newName: String, model: CalendarModel, state: CalendarState, proposedCategory: MutableState<String>, creatingCategory: MutableState<Boolean>, categoryName: MutableState<String>) {
    Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEach { category ->
            val label = if (category.isEmpty()) calendarText("Default") else category
            CalendarEventRadio(label, proposedCategory.value == category, { proposedCategory.value = category })
        }
        if (creatingCategory.value) {
            // Each edit is cut to 80 characters, so longer pasted text is truncated rather than
            // rejected.
            CalendarTextField(categoryName.value, { categoryName.value = it.take(80) }, calendarText("New category"))
            TextButton({
                // Reuse an existing category with the same name instead of creating a duplicate.
                val existing = options.firstOrNull { it.equals(newName, ignoreCase = true) }
                // Matching ignores case, so typing "work" when "Work" exists selects "Work" with
                // its stored spelling. Otherwise the form stays open until the callback given to
                // model.save selects newName and closes it.
                if (existing != null) { proposedCategory.value = existing; creatingCategory.value = false } else model.save("category", buildJsonObject { put("title", newName) }) { proposedCategory.value = newName; creatingCategory.value = false }
            }, enabled = newName.isNotEmpty() && !state.busy) { Text(calendarText("Create")) }
        } else TextButton({ creatingCategory.value = true }, enabled = !state.busy) { Text(calendarText("Add category")) }
        // When state.error is set, it is shown in the error colour below the buttons.
        state.error?.let {
            Text(
                calendarErrorText(it),
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
