/*
 * Shows a recipe picker whose search text and slot choice live in local remembered state, and
 * every recomposition rebuilds the visible list from calendarStarterRecipes. Each shown recipe is
 * paired with the first record whose "title" data equals the recipe's calendarText title. That
 * pair is passed to onRecipeClick, with null when no record matches, and a non-null pair marks the
 * card as starred. The card's menu opens from a per-card flag, and onApply is passed straight to
 * the card and its menu.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

// Recipe explorer: a search field, a slot filter and the starter recipes that match the query.
// The compact layout lists the recipes in a column, the wide one lays them out in a grid.
@Composable
private fun CalendarRecipeExplorer(
    enabled: Boolean,
    records: List<CalendarRecord>,
    compact: Boolean = false,
    onRecipeClick: (CalendarStarterRecipe, CalendarRecord?) -> Unit,
    onApply: ((JsonObject) -> Unit)? = null,
) {
    var query by remember { mutableStateOf("") }
    // An empty slot turns the slot filter off. Any other value keeps only recipes whose slot is
    // exactly equal to it.
    var slot by remember { mutableStateOf("") }
    CollaborationSearchField(query, { query = it }, calendarText("Search recipes"))
    // The compact layout hides the slot choices behind an icon menu, and the wide layout shows
    // them all as chips.
    if (compact) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            var expanded by remember { mutableStateOf(false) }
            Box {
                IconButton({ expanded = true }, Modifier.calendarDescription("Filter")) { Icon(Icons.Rounded.Tune, null, tint = lorsazaOrange(), modifier = Modifier.size(18.dp)) }
                // The last lambda closes the menu once a slot has been picked.
                CalendarDropdownMenu(expanded, { expanded = false }) { recipeFilterMenuContent(slot, { slot = it }) { expanded = false } }
            }
        }
    } else {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { recipeFilterChipsContent(slot) { slot = it } }
    }
    // The query is trimmed and matched case-insensitively against the title or any ingredient's
    // first part. For example, " Egg " becomes "egg" and matches an ingredient "Eggs". A blank
    // query matches everything, since contains("") is true.
    val filtered = calendarStarterRecipes.filter { (slot.isEmpty() || it.slot == slot) && (calendarText(it.title).contains(query.trim(), true) || it.ingredients.any { ingredient -> calendarText(ingredient.first).contains(query.trim(), true) }) }
    // The layout below still runs with the empty list and draws no cards.
    if (filtered.isEmpty()) Text(calendarText("No matching recipes"))
    // In the wide grid, cols is the width divided by 240dp, truncated and clamped to 1..4. So
    // 600dp gives 2, 1100dp gives 4, and 200dp is raised to 240dp and gives 1. Weighted spacers
    // fill a short last row, so 5 recipes in 2 columns end with one card and one spacer.
    if (compact) {
        // The menu flag is keyed on recipe.title, so it resets when filtering moves another recipe
        // into this position. The test tag uses the slot, so recipes in the same slot share a tag.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { filtered.forEach { recipe -> val title = calendarText(recipe.title); val starred = records.firstOrNull { collabText(it.data, "title") == title }; var smallMenu by remember(recipe.title) { mutableStateOf(false) }; Surface({ if (enabled) onRecipeClick(recipe, starred) }, Modifier.fillMaxWidth().heightIn(min = 80.dp).testTag("collaboration-starter-recipe-" + recipe.slot), enabled, RoundedCornerShape(14.dp), Color.White, border = BorderStroke(1.dp, CalendarDesign.line)) { RecipeStarterCard(recipe, starred != null, enabled, { onRecipeClick(recipe, starred) }, { smallMenu = true }, onApply) { RecipeActionMenu(starred != null, smallMenu, { smallMenu = false }, { onRecipeClick(recipe, starred) }, onApply) } } } }
    } else BoxWithConstraints(Modifier.fillMaxWidth()) { val cols = maxOf(1, minOf(4, (maxWidth.coerceAtLeast(240.dp) / 240.dp).toInt())); Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { filtered.chunked(cols).forEach { rowItems -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { rowItems.forEach { recipe -> val starred = records.firstOrNull { collabText(it.data, "title") == calendarText(recipe.title) }; var cardMenu by remember(recipe.title) { mutableStateOf(false) }; Box(Modifier.weight(1f)) { RecipeStarterCard(recipe, starred != null, enabled, { onRecipeClick(recipe, starred) }, { cardMenu = true }, onApply, { RecipeActionMenu(starred != null, cardMenu, { cardMenu = false }, { onRecipeClick(recipe, starred) }, onApply) }) }; repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) } } } } } }
}
