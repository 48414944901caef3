/*
 * Builds the meal toolbar row for the calendar and two helpers that open a recipe page or a
 * shopping preview. The row works only through `MutableState` holders owned by the caller: `view`
 * switches to "week", `recipesPage` toggles, and two booleans open and close their dropdown menus.
 * Both helpers force the week view first when in meals-only mode, then hand off to the edit
 * callback or to `propose`.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

// Meal controls row: view menu, optional meal week picker and the "More" menu.
@Composable
private fun RowScope.mealControls(
    showEye: Boolean,
    mealMenuOpen: MutableState<Boolean>,
    view: MutableState<String>,
    anchor: MutableState<LocalDate>,
    resolved: CalendarPresentationPolicy.Resolved,
    moreMenuOpen: MutableState<Boolean>,
    recipesPage: MutableState<Boolean>,
    canEditMeals: Boolean,
    onEditRecipe: (String, CalendarRecord, JsonObject) -> Unit,
    events: List<CalendarRecord>,
) {
    // Wrapping the button and its menu in one `Box` anchors the dropdown to the button.
    Box {
        TextButton(onClick = { mealMenuOpen.value = true }) {
            Text(
                when {
                    // `showEye` takes priority over the view: with `showEye` false and view "week"
                    // the label is "Meals only"; any other view gives "Meals".
                    showEye -> "All plans and meals"
                    view.value == "week" -> "Meals only"
                    else -> "Meals"
                }
            )
        }
        // The menu's only item sets the view to "week"; dismissing closes the menu without
        // changing the view.
        CalendarDropdownMenu(mealMenuOpen.value, { mealMenuOpen.value = false }) {
            DropdownMenuItem(
                text = { Text("Meal week") },
                onClick = {
                    view.value = "week"
                    mealMenuOpen.value = false
                }
            )
        }
    }
    // The rail is shown in the same two cases that give the first two labels.
    if (showEye || view.value == "week") {
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = CalendarDesign.line.copy(alpha = 0.5f)
        ) {
            TwoRowBarRail(
                modifier = Modifier.padding(horizontal = 2.dp),
                state = rememberPagedRangeState(anchor, resolved),
                modeIcon = Icons.Rounded.Restaurant,
                onMove = {}
            )
        }
    }
    Box {
        IconButton(
            onClick = { moreMenuOpen.value = true },
            modifier = Modifier.calendarDescription("More")
        ) {
            Icon(Icons.Rounded.MoreVert, contentDescription = null)
        }
        CalendarDropdownMenu(moreMenuOpen.value, { moreMenuOpen.value = false }) {
            // This item flips `recipesPage` and its label, and also forces view to "week", so
            // leaving recipes always lands on the week view.
            DropdownMenuItem(
                text = { Text(if (recipesPage.value) "Back to meals" else "Recipes") },
                onClick = {
                    view.value = "week"
                    recipesPage.value = !recipesPage.value
                    moreMenuOpen.value = false
                }
            )
            // It is enabled only when editing is allowed and `events` is non-empty, which keeps
            // `events.first()` from throwing; it opens the "recipe" page for the first event with
            // an empty payload.
            DropdownMenuItem(
                text = { Text("Edit recipe") },
                enabled = canEditMeals && events.isNotEmpty(),
                onClick = {
                    moreMenuOpen.value = false
                    onEditRecipe("recipe", events.first(), JsonObject(emptyMap()))
                }
            )
        }
    }
}

private fun editRecipePage(
    mealsOnly: Boolean,
    onEditRecipe: (String, CalendarRecord, JsonObject) -> Unit,
    view: MutableState<String>,
    page: String,
    record: CalendarRecord,
    payload: JsonObject,
) {
    // Only in meals-only mode is the view switched to "week", before the callback runs; otherwise
    // the view is left unchanged.
    if (mealsOnly) {
        view.value = "week"
    }
    onEditRecipe(page, record, payload)
}

private fun previewRecipeShopping(
    mealsOnly: Boolean,
    view: MutableState<String>,
    model: CalendarModel,
    status: MutableState<String>,
    preview: MutableState<CollaborationPreview>,
    payload: JsonObject,
) {
    // The view is switched before `propose` runs, so the preview goes into `status` and `preview`
    // once the week view is set.
    if (mealsOnly) {
        view.value = "week"
    }
    propose(model, status, preview, payload)
}
