/*
 * Renders the editing form for one collaboration record, such as a list, list item, recipe, list
 * template, meal or meal preferences entry, and writes every edit straight into the shared `form`
 * JSON state. The `kind` string decides which fields appear, and `write` enables or disables all
 * of them together. When `browseRecipes` is true, a full recipe picker replaces the whole form.
 * Picking a recipe writes back into `form` and clears the flag, which brings the form back. Error
 * display is tied to `errorAttempt`: a new attempt number restarts the launched effect built from
 * the focus manager and scroll state.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Callers own all the mutable states passed in, and this composable only reads or assigns them.
 * `form` is always replaced with a new JsonObject rather than changed in place, so Compose sees
 * each edit as a new value.
 */
@Composable
internal fun CalendarCollaborationEditorForm(
    editorScroll: ScrollState,
    errorAttempt: MutableIntState,
    error: MutableState<String>,
    snapshot: Snapshot,
    write: Boolean,
    kind: String,
    base: CalendarRecord?,
    model: CalendarModel,
    onDismiss: () -> Unit,
    calendarState: CalendarState,
    pending: Boolean,
    browseRecipes: MutableState<Boolean>,
    form: MutableState<JsonObject>,
    seed: JsonObject,
    draftId: String
) {
    val manager = LocalFocusManager.current
    // Reading `intValue` here subscribes this composable to the counter, so bumping `errorAttempt`
    // recomposes the editor and also changes the effect key.
    val integer: Int = errorAttempt.intValue
    // The effect is remembered per focus manager and scroll state, so recompositions reuse the
    // same block unless one of those objects changes.
    val effect = remember(manager, editorScroll) {
        editorErrorEffect(manager, editorScroll, errorAttempt, error)
    }
    // Here `integer` is the key and `effect` is the suspend block, so the block is cancelled and
    // relaunched each time the attempt counter changes, even if the error text is the same.
    LaunchedEffect(integer, effect)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(editorScroll),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Browse mode hides every editable field and shows only the chosen date and slot as a
        // heading above the picker.
        if (browseRecipes.value) {
            val date = CalendarPresentationPolicy.civilDate(
                editorValue(form, "date"),
                LocalCalendarPresentation.current.locale
            )
            // If the locale-formatted date comes back empty, the raw `date` string from the form
            // is shown instead, so the heading never starts with just the separator.
            Text(
                (date.ifEmpty { editorValue(form, "date") } + " · " + calendarDomainText(
                    "mealSlot",
                    editorValue(form, "slot")
                )), style = MaterialTheme.typography.titleMedium
            )
            // Only non-deleted records of kind "recipe" are offered, and the filtered list is
            // recomputed only when `snapshot.records` changes.
            val recipes = remember(snapshot.records) {
                snapshot.records.filter { it.kind == "recipe" && !it.deleted }
            }
            Column(
                Modifier.testTag("collaboration-recipe-picker"),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val manual: Boolean = model.isSharedDisplay()
                // The callback is remembered per focus manager, so the picker gets a stable lambda
                // across recompositions.
                val lambda = remember(manager) {
                    { title: String, recipeId: String ->
                        manager.clearFocus(true)
                        // Unlike the recipe chips further down, this always overwrites the title
                        // with the picked recipe's title. Other form keys are kept because the new
                        // pairs are merged over `form.value`.
                        form.value = JsonObject(
                            form.value + mapOf(
                                "title" to JsonPrimitive(title),
                                "recipeId" to JsonPrimitive(recipeId)
                            )
                        )
                        // Clearing the flag last makes the next composition show the editor with
                        // the merged title and recipeId already in place.
                        browseRecipes.value = false
                    }
                }
                CalendarMealRecipePicker(recipes, manual, lambda)
            }
        } else {
            // The error line is composed only while the error text is non-empty. The polite live
            // region lets accessibility services announce a new message without interrupting
            // current speech.
            if (error.value.isNotEmpty()) {
                Text(
                    calendarErrorText(error.value),
                    Modifier.testTag("collaboration-editor-error").semantics {
                        liveRegion =
                            LiveRegionMode.Polite
                    },
                    color = MaterialTheme.colorScheme.error
                )
            }
            // Every kind has a title field. Each keystroke stores the full text as a JSON string
            // under "title".
            CalendarTextField(
                editorValue(form, "title"),
                { c: String -> setEditorValue(form, "title", JsonPrimitive(c)) },
                calendarText("Title"),
                Modifier
                    .fillMaxWidth()
                    .testTag("collaboration-title"),
                enabled = write
            )
            // Category applies only to lists, list items and list templates.
            if (listOf("list", "item", "listTemplate").contains(kind)) {
                CalendarTextField(
                    editorValue(form, "category"),
                    { c: String -> setEditorValue(form, "category", JsonPrimitive(c)) },
                    calendarText("Category"),
                    Modifier.fillMaxWidth(),
                    enabled = write
                )
            }
            // Member chips appear only for lists in a snapshot that has members. The selected ids
            // come from `collaborationData`, which combines the seed, the base record, the
            // snapshot and the current form.
            if (kind == "list" && snapshot.members.isNotEmpty()) {
                val memberIds = calendarListMemberIds(
                    editorData(kind, seed, base, snapshot, form)
                )
                Text(
                    calendarText("Assigned members"),
                    style = MaterialTheme.typography.titleMedium
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.testTag("collaboration-list-assignments")
                ) {
                    assignedMemberChips(snapshot, memberIds, write, form)
                }
            }
            // For an item, the parent list is picked from chips. The chip whose id equals the
            // form's "listId" is shown as selected.
            if (kind == "item") {
                Text(calendarText("List"))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // At most the first 100 non-deleted lists become chips, and they scroll
                    // sideways in one row.
                    for (list in snapshot.records.filter { it.kind == "list" && !it.deleted }.take(100)) {
                        FilterChip(
                            selected = editorValue(form, "listId") == list.id,
                            onClick = { setEditorValue(form, "listId", JsonPrimitive(list.id)) },
                            label = { listChipLabel(list) },
                            enabled = write
                        )
                    }
                }
                CalendarTextField(
                    editorValue(form, "quantity"),
                    { c: String -> setEditorValue(form, "quantity", JsonPrimitive(c)) },
                    calendarText("Quantity"),
                    Modifier.fillMaxWidth(),
                    enabled = write
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The box is checked only when "completed" holds the JSON boolean true. A
                    // missing key or any other value shows as unchecked, and toggling always
                    // stores a boolean.
                    Checkbox(
                        checked = form.value["completed"] == JsonPrimitive(true),
                        onCheckedChange = { c: Boolean ->
                            setEditorValue(form, "completed", JsonPrimitive(
                                c
                            ))
                        },
                        enabled = write
                    )
                    Text(calendarText("Completed"))
                }
            }
            if (kind == "recipe" || kind == "listTemplate") {
                Text(
                    calendarText(
                        if (kind == "recipe") {
                            "Ingredients"
                        } else {
                            "Template items"
                        }
                    ),
                    style = MaterialTheme.typography.titleMedium
                )
            }
            if (kind == "recipe" || kind == "listTemplate") {
                // A missing "rows" key, or one that is not a JSON array, is treated as no rows, so
                // a new record starts with only the add button.
                val rows = form.value["rows"] as? JsonArray ?: JsonArray(
                    emptyList()
                )
                // Each row must be a JSON object, because `jsonObject` throws for any other
                // element.
                for ((index, row) in rows.withIndex()) {
                    val map = row.jsonObject
                    // {0} becomes the 1-based row number and {1} the translated field label. For
                    // example, the first ingredient's name field reads "Ingredient 1 · Name".
                    val string = if (kind == "recipe") {
                        "Ingredient {0} · {1}"
                    } else {
                        "Item {0} · {1}"
                    }
                    for ((key, label) in listOf(
                        "title" to "Name",
                        "quantity" to "Quantity",
                        "category" to "Category"
                    )) {
                        // Each field edit rebuilds the whole array. Only the row at `index` gets
                        // the changed key merged in, and the other rows are passed through
                        // unchanged.
                        CalendarTextField(
                            collabText(map, key), {
                                setEditorValue(
                                    form, "rows", JsonArray(rows.mapIndexed { i, e ->
                                        if (i == index) {
                                            JsonObject(
                                                e.jsonObject + (key to JsonPrimitive(
                                                    it
                                                ))
                                            )
                                        } else {
                                            e
                                        }
                                    })
                                )
                            }, calendarText(string, listOf(index + 1, calendarText(label))),
                            Modifier.fillMaxWidth(), enabled = write
                        )
                    }
                    // Removing drops the row by position, so later rows move up one place and
                    // their labels renumber.
                    TextButton(
                        {
                            setEditorValue(
                                form,
                                "rows",
                                JsonArray(rows.filterIndexed { i, _ ->
                                    i != index
                                })
                            )
                        },
                        enabled = write
                    ) { rowRemoveLabel(index) }
                }
                // A new row starts with empty title, quantity and category strings, so the fields
                // above always find all three keys.
                OutlinedButton(
                    {
                        setEditorValue(
                            form,
                            "rows",
                            JsonArray(
                                rows + buildJsonObject {
                                    put(
                                        "title",
                                        ""
                                    )
                                    put("quantity", "")
                                    put("category", "")
                                })
                        )
                    },
                    enabled = write && rows.size < 100
                ) { addRowLabel(kind) }
            }
            // A meal's date is typed as text in YYYY-MM-DD form with a literal keyboard. The meal
            // slot is chosen from chips, with one chip per entry in `calendarMealSlots`.
            if (kind == "meal") {
                CalendarTextField(
                    editorValue(form, "date"),
                    { c: String -> setEditorValue(form, "date", JsonPrimitive(c)) },
                    calendarText("Date (YYYY-MM-DD)"),
                    Modifier
                        .fillMaxWidth()
                        .testTag("collaboration-meal-date"),
                    enabled = write,
                    keyboardOptions = CalendarFieldKeyboard.literal
                )
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    for (slot in calendarMealSlots) {
                        FilterChip(
                            selected = editorValue(form, "slot") == slot,
                            onClick = { setEditorValue(form, "slot", JsonPrimitive(slot)) },
                            label = { mealSlotLabel(slot) },
                            modifier = Modifier.testTag("collaboration-meal-slot-$slot"),
                            enabled = write
                        )
                    }
                }
                // This uses the same recipe filter as browse mode, and it is also recomputed only
                // when the snapshot's records change.
                val recipes = remember(snapshot.records) {
                    snapshot.records.filter { it.kind == "recipe" && !it.deleted }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        calendarText("Recipe"),
                        Modifier.weight(1f)
                    )
                    // The browse button appears only with write access. Focus is cleared first so
                    // that any open text field gives up the keyboard before the picker replaces
                    // the form.
                    if (write) {
                        TextButton(
                            {
                                manager.clearFocus(true)
                                browseRecipes.value = true
                            }
                        ) {
                            browseRecipesLabel()
                        }
                    }
                }
                Row(
                    Modifier
                        .testTag("collaboration-recipe-selector")
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The "no recipe" chip is selected whenever the form's recipeId reads as
                    // empty. Clicking it stores an empty string rather than removing the key.
                    FilterChip(
                        selected = editorValue(form, "recipeId")
                            .isEmpty(),
                        onClick = { setEditorValue(form, "recipeId", JsonPrimitive("")) },
                        label = { noRecipeChipLabel() },
                        enabled = write
                    )
                    // The first 100 recipes are offered. Each chip's title is read from the
                    // recipe's own data.
                    for (recipe in recipes.take(100)) {
                        val title = collabText(recipe.data, "title")
                        FilterChip(
                            selected = editorValue(
                                form,
                                "recipeId"
                            ) == recipe.id,
                            onClick = {
                                // Picking a recipe also fills in an empty title.
                                form.value = JsonObject(
                                    form.value + mapOf(
                                        "recipeId" to JsonPrimitive(
                                            recipe.id
                                        )
                                    ) + if (editorValue(form, "title").isEmpty()
                                    ) {
                                        // The empty-title check reads the form when the chip is
                                        // clicked. If the title is empty, picking the recipe also
                                        // sets the title; if it is already set, only recipeId
                                        // changes.
                                        mapOf("title" to JsonPrimitive(title))
                                    } else {
                                        emptyMap()
                                    }
                                )
                            },
                            label = { recipeChipLabel(title) },
                            enabled = write
                        )
                    }
                }
            }
            // Only recipes have instructions, shown as a three-line text field.
            if (kind == "recipe") {
                CalendarTextField(
                    editorValue(form, "instructions"),
                    { c: String -> setEditorValue(form, "instructions", JsonPrimitive(c)) },
                    calendarText("Instructions"),
                    Modifier.fillMaxWidth(),
                    enabled = write,
                    singleLine = false,
                    minLines = 3
                )
            }
            // Recipes and meal preferences share a free-text tags field, stored as one string.
            if (listOf("recipe", "mealPreferences").contains(kind)) {
                CalendarTextField(
                    editorValue(form, "tags"),
                    { c: String -> setEditorValue(form, "tags", JsonPrimitive(c)) },
                    calendarText("Diet preferences and tags"),
                    Modifier.fillMaxWidth(),
                    enabled = write
                )
            }
            // Servings are kept as the typed string. The number keyboard only affects input and
            // does not validate the value.
            if (listOf("recipe", "meal", "mealPreferences").contains(kind)) {
                CalendarTextField(
                    editorValue(form, "servings"),
                    { c: String ->
                        setEditorValue(form, "servings", JsonPrimitive(
                            c
                        ))
                    },
                    calendarText("Servings"),
                    Modifier
                        .fillMaxWidth()
                        .testTag("collaboration-servings"),
                    enabled = write,
                    keyboardOptions = CalendarFieldKeyboard.number
                )
            }
            // Meals and meal preferences get a two-line notes field.
            if (listOf("meal", "mealPreferences").contains(kind)) {
                CalendarTextField(
                    editorValue(form, "notes"),
                    { c: String -> setEditorValue(form, "notes", JsonPrimitive(c)) },
                    calendarText("Notes"),
                    Modifier
                        .fillMaxWidth()
                        .testTag("collaboration-notes"),
                    enabled = write,
                    singleLine = false,
                    minLines = 2
                )
            }
            // Delete is offered only when editing an existing record of kind recipe, meal or list
            // template.
            if (base != null && listOf("recipe", "meal", "listTemplate").contains(kind)) {
                TextButton(
                    {
                        // Once removal completes, the saved draft for this editor is discarded and
                        // then the editor is dismissed. The button is disabled while the calendar
                        // is busy or a request is pending, to avoid a second removal.
                        model.remove(base) {
                            model.discardDraft(draftId)
                            onDismiss()
                        }
                    },
                    enabled = write && !calendarState.busy && !pending
                ) { editorActionLabel(kind, true) }
            }
        }
    }
}
