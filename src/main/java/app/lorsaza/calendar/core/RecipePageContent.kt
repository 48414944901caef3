/*
 * Renders a recipe page header from values and state holders supplied at construction, and passes
 * every user action outward instead of handling it here. Edit actions go through editRecipePage
 * with a kind string and either the recipe record or a JSON seed. View switching writes mealView,
 * hide and show go to the model, and the two archive actions only publish a preview object. menu
 * is read during composition, so writing it recomposes this header and opens or closes the
 * dropdown.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Header row of a recipe page: thumbnail, title, edit button and overflow menu.
    /**
     * invoke lets an instance be called like a composable function, and it reads the constructor
     * values on each composition.
     */
@Composable
internal fun RecipePageContent(
    title: String,
    referenceDisplay: Boolean,
    mealView: MutableState<String>,
    onEdit: (String, CalendarRecord?, JsonObject?) -> Unit,
    week: MutableState<LocalDate>,
    recipe: CalendarRecord,
    write: Boolean,
    menu: MutableState<Boolean>,
    state: CalendarState,
    destination: String?,
    pending: Set<String>,
    reviewId: MutableState<String?>,
    model: CalendarModel,
    preview: MutableState<CollaborationPreview?>,
) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RecipeThumbnail(title)
            // weight(1f) gives the title whatever width the thumbnail, button and menu leave. A
            // long title wraps to two lines and then ends in an ellipsis instead of pushing the
            // controls off the row.
            Text(
                title,
                Modifier.weight(1f),
                fontSize = 19.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The quick Edit button opens the "meal" kind with no record but with a JSON seed. It
            // is disabled when write is false, the same gate as the menu's Edit item.
            TextButton(onClick = {
                editRecipePage(
                    referenceDisplay,
                    onEdit,
                    mealView,
                    "meal",
                    null,
                    buildJsonObject {
                        put("title", title)
                        // week.value is read at click time, so the seed carries the week shown at
                        // that moment, in LocalDate's ISO form.
                        put("date", week.value.toString())
                        put("recipeId", recipe.id)
                    },
                )
            }, enabled = write) { Text("Edit") }
            Box {
                IconButton(
                    onClick = { menu.value = true },
                    Modifier.calendarDescription("More"),
                ) { Icon(Icons.Rounded.MoreVert, "More") }
                // Each item below sets menu.value to false before its action, so the dropdown
                // closes even when the action opens another view.
                CalendarDropdownMenu(menu.value, { menu.value = false }) {
                    DropdownMenuItem(
                        { Text("Edit") },
                        {
                            menu.value = false
                            // Unlike the quick button, this passes the recipe record itself under
                            // the "recipe" kind, with no seed.
                            editRecipePage(
                                referenceDisplay,
                                onEdit,
                                mealView,
                                "recipe",
                                recipe,
                                null,
                            )
                        },
                        enabled = write,
                    )
                    DropdownMenuItem(
                        { Text(if (referenceDisplay) "Show complete calendar" else "Show reference recipe") },
                        {
                            menu.value = false
                            // The flip uses the constructor's referenceDisplay, not the current
                            // mealView. With referenceDisplay true the label reads "Show complete
                            // calendar" and the click writes "agenda"; with false the click writes
                            // "reference".
                            mealView.value = if (referenceDisplay) "agenda" else "reference"
                        },
                    )
                    DropdownMenuItem(
                        { Text("Show meal details") },
                        {
                            menu.value = false
                            // Meal details are not gated by write, so this item stays available on
                            // read-only pages.
                            editRecipePage(
                                referenceDisplay,
                                onEdit,
                                mealView,
                                "mealdetails",
                                recipe,
                                null,
                            )
                        },
                    )
                    // The hidden flag is looked up each time the menu composes and is passed
                    // unchanged to the model, so the label and the call agree on the current
                    // state.
                    val hiddenRecipe = state.isHidden("recipe", recipe.id)
                    // The item is disabled while this recipe's draft key is in pending.
                    DropdownMenuItem(
                        { Text(if (hiddenRecipe) "Show recipe" else "Hide recipe") },
                        {
                            menu.value = false
                            model.hideOrShowRecipe(
                                recipe.id,
                                hiddenRecipe,
                                destination,
                                pending,
                                reviewId,
                            )
                        },
                        enabled = !pending.contains(state.draftKey("recipe", recipe.id)),
                    )
                    DropdownMenuItem(
                        { Text("Archive (keep linked events)") },
                        {
                            menu.value = false
                            // Neither archive item changes data here. Each only stores, in
                            // preview, a preview built from the recipe.
                            preview.value = recipeArchivePreview(recipe)
                        },
                    )
                    DropdownMenuItem(
                        { Text("Archive and delete linked events") },
                        {
                            menu.value = false
                            // The two archive items differ only in which preview builder they
                            // call.
                            preview.value = recipeDeletePreview(recipe)
                        },
                    )
                }
            }
        }
    }
