/*
 * Lets the user pick a recipe for a calendar meal, either from the recipe explorer or from a paged
 * list of saved records, and reports the choice to onSelected as a title and a record id. The
 * picker keeps two pieces of Compose state: the explorer toggle and how many saved rows are
 * visible. Each saved row draws RecipeThumbnail, which looks up artwork by matching the row's
 * title against the starter recipes.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CalendarMealRecipePicker(
    savedRecipes: List<CalendarRecord>,
    savedRecipesLoading: Boolean = false,
    onSelected: (String, String) -> Unit
) {
    // Switches between the recipe explorer and the list of saved recipes.
    val showExplorer = remember { mutableStateOf(true) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button label names the view the tap will switch to, not the view now showing.
        CalendarIconButton(Icons.Outlined.MenuBook, if (showExplorer.value) "Saved recipes" else "Explore") { showExplorer.value = !showExplorer.value }
    }
    if (showExplorer.value) {
        // A recipe with no saved record is reported with an empty id. A saved one is reported with
        // its record id.
        CalendarRecipeExplorer(compact = true, savedRecipes = savedRecipes, savedRecipesLoading = savedRecipesLoading, { recipe, saved ->
            onSelected(recipe.title.calendarText(), saved?.id ?: "")
        })
        // Returning early keeps the saved-recipe list from drawing under the explorer.
        return
    }
    val filtered = FilteredSavedRecipes(savedRecipes, savedRecipesLoading)
    if (filtered.isEmpty()) {
        // "No recipes yet" shows when the source list is empty. "No matching recipes" shows when
        // records exist but FilteredSavedRecipes dropped them all.
        Text((if (savedRecipes.isEmpty()) "No recipes yet" else "No matching recipes").calendarText())
    }
    // Saved recipes are shown 20 at a time; the count resets when the filtered list changes.
    val visibleCount = remember(filtered) { mutableIntStateOf(20) }
    // take clamps to the list size, so a count above the size just shows every row.
    filtered.take(visibleCount.intValue).forEach { record ->
        val title = record.data.collabText("title")
        // When savedRecipesLoading is true, rows are drawn as white bordered cards at least 80dp
        // tall. Otherwise they are drawn as plain text buttons. Both kinds report the same title
        // and id.
        if (savedRecipesLoading) {
            Surface(
                onClick = {
                    onSelected(title, record.id)
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                shape = RoundedCornerShape(14.dp),
                color = Color.White,
                border = BorderStroke(1.dp, CalendarDesign.line)
            ) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    RecipeThumbnail(title)
                    Text(title, color = CalendarDesign.text, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
            }
        } else {
            TextButton(onClick = { onSelected(title, record.id) }, modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    RecipeThumbnail(title)
                    Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
            }
        }
    }
    // With 45 filtered records the button shows at 20 and at 40. After the second tap the count is
    // 60, which is not above 45, so the button goes away.
    if (filtered.size > visibleCount.intValue) {
        TextButton(onClick = { visibleCount.intValue += 20 }) { Text("Load more".calendarText()) }
    }
}

@Composable
private fun RecipeThumbnail(title: String) {
    // The lookup takes the first starter recipe whose display title equals the row title, ignoring
    // case. A saved title with no starter match gets no artwork.
    val recipe = calendarStarterRecipes.firstOrNull { it.title.calendarText().equals(title, ignoreCase = true) }
    val art = recipe?.art
    Surface(Modifier.size(48.dp), shape = RoundedCornerShape(8.dp), color = CalendarDesign.palePurple) {
        if (art != null) {
            Image(
                painter = painterResource(art),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // With no artwork, the thumbnail shows a centred book icon on the pale background
            // instead.
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.MenuBook, null, tint = CalendarDesign.accentDark, modifier = Modifier.size(24.dp))
            }
        }
    }
}
