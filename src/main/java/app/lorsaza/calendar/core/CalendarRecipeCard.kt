/*
 * Renders one recipe as column content: a header row with thumbnail and title, the ingredient
 * summary, the instructions, then three action buttons. The object is itself the composable
 * content lambda, so the caller captures every input as a field. Editing and meal planning go
 * through editRecipePage, and shopping goes through previewRecipeShopping.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.jvm.functions.Function3
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The MutableState fields are shared with the caller, and week is read only inside the click
 * handler, so a meal is always planned for the week selected at the moment of the click.
 */
@Composable
internal fun ColumnScope.CalendarRecipeCard(
    record: CalendarRecord,
    referenceDisplay: Boolean,
    mealView: MutableState<String>,
    onEdit: (String, CalendarRecord?, JsonObject?) -> Unit,
    week: MutableState<LocalDate>,
    write: Boolean,
    reviewId: MutableState<String?>,
    model: CalendarModel,
    preview: MutableState<CollaborationPreview?>,
    destination: String,
    state: CalendarState,
    pending: Set<String>,
) {
        val title = collabText(record.data, "title")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            RecipeThumbnail(title)
            Text(title, style = MaterialTheme.typography.titleMedium)
        }
        // Each ingredient becomes its title, a middle dot and its quantity, and the entries are
        // comma-joined: two ingredients give "Flour · 200 g, Eggs · 2", and an empty list gives an
        // empty line.
        Text(
            CalendarCollaborationPolicy.ingredients(record.data).joinToString(", ") { "${collabText(it, "title")} · ${collabText(it, "quantity")}" },
        )
        Text(collabText(record.data, "instructions"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { editRecipePage(referenceDisplay, onEdit, mealView, "recipe", record, null) }) { Text(stringResource(R.string.lorsaza_shared_edit)) }
            // Planning passes no record, only a seed object with the recipe title, the week as
            // LocalDate's ISO string and this recipe's id.
            Button(
                onClick = {
                    editRecipePage(referenceDisplay, onEdit, mealView, "meal", null, buildJsonObject { put("title", collabText(record.data, "title")); put("date", week.value.toString()); put("recipeId", record.id) })
                },
                enabled = write,
            ) { Text(stringResource(R.string.lorsaza_calendar_label_plan_meal)) }
            // The button is enabled only with write access, while neither offline nor busy, with a
            // destination other than "new", and while this recipe's id is not in pending.
            OutlinedButton(
                onClick = {
                    previewRecipeShopping(
                        referenceDisplay,
                        mealView,
                        model,
                        reviewId,
                        preview,
                        buildJsonObject {
                            put("action", "shopping")
                            put("recipeId", record.id)
                            put("listId", destination)
                        },
                    )
                },
                enabled = write && !state.offline && !state.busy && destination != "new" && record.id !in pending,
            ) {
                Text(stringResource(R.string.lorsaza_calendar_action_add_shopping))
            }
        }
    }
