/*
 * Builds one recipe row for the meal picker: a radio button, a thumbnail and the title. Tapping
 * the radio button hands the title and the recipe's id to the caller.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun CalendarMealRecipePickerRowContent(
    onPick: (String, String) -> Unit,
    title: String,
    recipe: CalendarRecord,
): @Composable () -> Unit =
    {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keyed on onPick, title and recipe, so the handler is rebuilt whenever any of them
            // changes and always passes the current title with recipe.id.
            val onClick =
                remember(
                    onPick,
                    title,
                    recipe,
                ) { { onPick(title, recipe.id) } }
            // Always drawn unselected, because the row only reports the pick and keeps no
            // selection state.
            RadioButton(selected = false, onClick = onClick)
            RecipeThumbnail(title)
            // Weight 1f gives the title the remaining width. Longer titles wrap to two lines, then
            // end in an ellipsis.
            Text(title, Modifier.weight(1f), fontSize = 19.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
