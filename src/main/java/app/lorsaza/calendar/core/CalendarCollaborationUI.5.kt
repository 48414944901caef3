/*
 * Renders the explore and recipes tabs of the collaboration screen, choosing between them by the
 * current tab string. Every add or pick action goes to editRecipePage together with the caller's
 * onSave, so this code never saves anything itself. Tab, date, visible count, expansion and target
 * selection live in MutableState holders owned by the caller, and they are read and written only
 * through the read and write helpers. The recipes tab shows a header, an optional row of
 * shopping-target chips, the filtered recipe list cut to the visible count, and a show-more button
 * that raises that count.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file holds one section of a larger set of top-level declarations that make up the
// calendar collaboration screen. This section renders the recipes tab: the explore view,
// the saved recipe list with its filter chips, and the add and show-more controls.
// Members used here but declared in other sections:
//   fun collabText(data: JsonObject, key: String, fallback: String? = null): String
//   fun CollaborationCard(modifier: Modifier, content: @Composable ColumnScope.() -> Unit)
//   fun readTargetsExpanded(expanded: MutableState<Boolean>): Boolean
//   fun readVisibleCount(count: MutableState<Int>): Int
//   fun writeVisibleCount(count: MutableState<Int>, value: Int)
//   fun readDate(date: MutableState<LocalDate>): LocalDate
//   fun readTab(tab: MutableState<String>): String
//   fun writeSelectedTargetId(selected: MutableState<String>, id: String)
//   fun editRecipePage(isEditing: Boolean, onSave: (String, CalendarRecord?, JsonObject) -> Unit, tab: MutableState<String>, kind: String, record: CalendarRecord?, data: JsonObject?)
//   fun FilteredSavedRecipes(recipes: List<CalendarRecord>, isEditing: Boolean): List<CalendarRecord>
//   CalendarRecipeExplorer (by name only)
@Composable
private fun recipePages(
    canAddRecipe: Boolean,
    recipes: List<CalendarRecord>,
    isEditing: Boolean,
    tab: MutableState<String>,
    onSave: (String, CalendarRecord?, JsonObject) -> Unit,
    date: MutableState<LocalDate>,
    visibleCount: MutableState<Int>,
    targetsExpanded: MutableState<Boolean>,
    targets: List<CalendarRecord>,
    selectedId: String?,
    selectedTargetId: MutableState<String>,
    calendarState: CalendarState,
    selectedIds: Set<String>,
    draft: MutableState<String>,
    model: CalendarModel,
    preview: MutableState<CollaborationPreview>,
) {
    // The two tab checks are separate ifs rather than an else chain, so when the tab matches
    // neither string nothing from this function is drawn.
    if (readTab(tab) == "explore") {
        // The lambda is rebuilt only when one of these keys changes. Because date is a state
        // holder, readDate runs at pick time, so the payload carries the date current at the click
        // rather than at composition.
        val onStarterPick = remember(isEditing, tab, onSave, date) {
            { recipe: CalendarStarterRecipe, savedRecord: CalendarRecord? ->
                val payload = buildJsonObject {
                    // The payload prefills a new meal entry. The recipeId key is added only when
                    // the starter already has a saved record, so an unsaved starter yields just
                    // title, date and slot.
                    put("title", recipe.title.calendarText())
                    put("date", readDate(date).toString())
                    put("slot", recipe.slot)
                    savedRecord?.let { put("recipeId", it.id) }
                }
                // The "meal" kind with a null record opens a new meal editor rather than editing
                // an existing entry.
                editRecipePage(isEditing, onSave, tab, "meal", null, payload)
            }
        }
        // There is no date key here because the explorer supplies the whole payload for a new
        // recipe.
        val onRecipePick = remember(isEditing, tab, onSave) {
            { payload: JsonObject ->
                editRecipePage(isEditing, onSave, tab, "recipe", null, payload)
            }
        }
        CalendarRecipeExplorer(
            canAddRecipe = canAddRecipe,
            recipes = recipes,
            isEditing = isEditing,
            onStarterPick = onStarterPick,
            onRecipePick = onRecipePick,
        )
    }

    if (readTab(tab) == "recipes") {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                "Family recipes".calendarText(),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // The Add action passes a null record and null data, which opens the recipe editor
            // with nothing prefilled.
            if (canAddRecipe) {
                val onAddRecipe = remember(isEditing, tab, onSave) {
                    { editRecipePage(isEditing, onSave, tab, "recipe", null, null) }
                }
                TextButton(
                    onClick = onAddRecipe,
                    content = { Text("Add".calendarText()) },
                )
            }
        }
        // Outside editing the target row always shows. While editing, it shows only when the
        // targets section has been expanded.
        if (!isEditing || readTargetsExpanded(targetsExpanded)) {
            Text("Send ingredients to:".calendarText())
            val scrollState = rememberScrollState()
            Row(
                modifier = Modifier
                    .testTag("collaboration-shopping-targets")
                    .horizontalScroll(scrollState),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // At most the first 100 targets get a chip, and any later targets cannot be picked
                // from this row.
                targets.take(100).forEach { target ->
                    val selected = selectedId == target.id
                    // A chip's highlight comes from the selectedId parameter, while a click writes
                    // the target's id through writeSelectedTargetId. Keying on target rebuilds the
                    // handler when the record changes.
                    val onTargetClick = remember(selectedTargetId, target) {
                        { writeSelectedTargetId(selectedTargetId, target.id) }
                    }
                    FilterChip(
                        selected = selected,
                        onClick = onTargetClick,
                        label = { RecipeChipLabel(target) },
                    )
                }
            }
        }
        val visibleRecipes = FilteredSavedRecipes(recipes, isEditing)
        // The message tells an empty collection apart from one the filter emptied. For example, 5
        // recipes all filtered out show "No matching recipes".
        if (visibleRecipes.isEmpty()) {
            Text(
                if (recipes.isEmpty()) "No recipes yet".calendarText() else "No matching recipes".calendarText(),
            )
        }
        // Only the first visibleCount filtered recipes are composed. With 250 matches and a count
        // of 100, records 1 to 100 appear.
        visibleRecipes.take(readVisibleCount(visibleCount)).forEach { record ->
            if (isEditing) {
                val title = collabText(record.data, "title")
                /**
                 * Each editing card keeps its own expanded flag, and keying on record.id gives a
                 * different record a fresh flag.
                 */
                val cardExpanded = remember(record.id) { mutableStateOf(false) }
                /**
                 * In editing mode each recipe is a white bordered surface at least 80dp tall, and
                 * recipeSurfaceContent fills it.
                 */
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 80.dp)
                        .testTag("collaboration-recipe-${record.id}"),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, CalendarDesign.line),
                ) {
                    recipeSurfaceContent(
                        title = title,
                        isEditing = isEditing,
                        tab = tab,
                        onSave = onSave,
                        date = date,
                        record = record,
                        canAddRecipe = canAddRecipe,
                        cardExpanded = cardExpanded,
                        calendarState = calendarState,
                        selectedId = selectedId,
                        selectedIds = selectedIds,
                        draft = draft,
                        model = model,
                        preview = preview,
                    )
                }
            } else {
                // In view mode the card carries the same per-record test tag as in editing mode,
                // so a recipe can be found by id in either mode.
                CollaborationCard(
                    modifier = Modifier.testTag("collaboration-recipe-${record.id}"),
                ) {
                    recipeCardContent(
                        record = record,
                        isEditing = isEditing,
                        tab = tab,
                        onSave = onSave,
                        date = date,
                        canAddRecipe = canAddRecipe,
                        draft = draft,
                        model = model,
                        preview = preview,
                        selectedId = selectedId,
                        calendarState = calendarState,
                        selectedIds = selectedIds,
                    )
                }
            }
        }
        // The button appears only while matches exceed the count. With 250 matches, clicks raise
        // the count from 100 to 200 and then to 300, after which the button disappears.
        if (visibleRecipes.size > readVisibleCount(visibleCount)) {
            // The count is read inside the click, not captured at composition, so repeated clicks
            // keep adding 100 to the latest value.
            val onShowMore = remember(visibleCount) {
                { writeVisibleCount(visibleCount, readVisibleCount(visibleCount) + 100) }
            }
            TextButton(
                onClick = onShowMore,
                content = { Text("Show more".calendarText()) },
            )
        }
    }

}
