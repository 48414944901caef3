/*
 * Draws one starter-recipe row as a composable function object: a radio button, cropped artwork, a
 * title and an overflow menu. Both the radio button and the menu hand the recipe and its saved
 * record to the caller's callbacks. Whether the menu is open is held in a MutableState that the
 * caller supplies, and the button and dropdown below share it.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/**
 * Implements the composable `() -> Unit` type, so an instance can be passed wherever composable
 * content is expected; every input is fixed at construction.
 */
internal class RecipeRowContent(
    private val onPick: (CalendarStarterRecipe, CalendarRecord) -> Unit,
    private val recipe: CalendarStarterRecipe,
    private val saved: CalendarRecord,
    private val writable: Boolean,
    private val title: String,
    private val menu: MutableState<Boolean>,
    private val onSaveRecipe: (JsonObject) -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Selected is always false, so the button never shows as checked; a tap calls onPick,
            // and the button is disabled when writable is false.
            RadioButton(onClick = { onPick(recipe, saved) }, selected = false, enabled = writable)
            Image(
                painterResource(recipe.art),
                null,
                Modifier.size(54.dp).clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
            Text(
                title,
                Modifier.weight(1f),
                fontSize = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // TopStart alignment places the dropdown from the menu button's corner.
            Box(contentAlignment = Alignment.TopStart) {
                // Tapping sets the shared flag to true; the dropdown below reads it, and its
                // dismiss callback sets it back to false.
                IconButton({ menu.value = true }, Modifier.calendarDescription("More")) {
                    Icon(Icons.Rounded.MoreVert, null)
                }
                CalendarDropdownMenu(menu.value, { menu.value = false }) {
                    // The menu content gets the same menu state, callbacks, writable flag and
                    // title as the row.
                    RecipeMenuContent(menu, onPick, recipe, saved, writable, onSaveRecipe, title)
                }
            }
        }
    }
}
