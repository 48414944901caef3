/*
 * Holds the collaboration screen's shared pieces: meal slot names, starter recipes, readers for a
 * record's JSON data, the write-permission check and a full-width card. collaborationMoveActions
 * turns a record's place in an ordered id list into accessibility actions, so screen-reader users
 * can reorder or remove records without dragging.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private val calendarMealSlots = listOf("breakfast", "lunch", "dinner", "snack")
/**
 * Each starter recipe pairs ingredient names with amounts and uses one of the meal slot names
 * above.
 */
private val calendarStarterRecipes = listOf(
    CalendarStarterRecipe("Berry oatmeal", "Cook oats in milk and top with fresh berries.", listOf("Rolled oats" to "1 cup", "Milk" to "2 cups", "Mixed berries" to "1 cup"), "breakfast", R.drawable.calendar_recipe_0),
    CalendarStarterRecipe("Lemon chickpea salad", "Toss chickpeas, chopped vegetables, lemon juice and olive oil.", listOf("Chickpeas" to "400 g", "Cucumber" to "1", "Cherry tomatoes" to "200 g", "Lemon" to "1", "Olive oil" to "2 tbsp"), "lunch", R.drawable.calendar_recipe_1),
    CalendarStarterRecipe("Roasted vegetable pasta", "Roast vegetables until tender and toss with cooked pasta and olive oil.", listOf("Penne" to "300 g", "Bell peppers" to "2", "Zucchini" to "1", "Red onion" to "1", "Olive oil" to "2 tbsp"), "dinner", R.drawable.calendar_recipe_2)
)
private fun collabText(data: JsonObject, key: String, fallback: String = ""): String = CalendarCollaborationPolicy.text(data, key, fallback)
/**
 * A missing or non-array memberIds value gives an empty list; elements that are not primitives, or
 * are JSON null, are dropped.
 */
fun calendarListMemberIds(data: JsonObject): List<String> = (data["memberIds"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
/** Shared data may be edited from a shared display or by a signed-in household member who is not a viewer. */
private fun collabWrite(model: CalendarModel, state: CalendarState): Boolean = model.canEditSharedDisplay || (state.user != null && state.snapshot?.household?.role != "viewer")
@Composable private fun CollaborationCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Card(modifier = modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CalendarDesign.surface)) { content() }
private fun Modifier.collaborationMoveActions(record: CalendarRecord, ids: List<String>, canMove: Boolean, move: (String, Boolean) -> Unit, remove: (() -> Unit)? = null): Modifier {
    val title = collabText(record.data, "title")
    val index = ids.indexOf(record.id)
    val actions = buildList {
        // Each action passes the neighbour's id, not the record's own, with true for down and
        // false for up; the first id gets no up action and the last no down action.
        if (canMove) { ids.getOrNull(index - 1)?.let { add(CustomAccessibilityAction(calendarText("Move {0} up", listOf(title))) { move(it, false); true }) }; ids.getOrNull(index + 1)?.let { add(CustomAccessibilityAction(calendarText("Move {0} down", listOf(title))) { move(it, true); true }) } }
        // Returning true reports the action as handled.
        remove?.let { add(CustomAccessibilityAction(calendarText("Remove {0}", listOf(title))) { it(); true }) }
    }
    // With no actions the receiver is returned unchanged, so no empty semantics block is added.
    return if (actions.isEmpty()) this else semantics { customActions = actions }
}
