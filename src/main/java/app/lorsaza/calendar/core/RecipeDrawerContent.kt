/*
 * Places the recipe drawer as a white surface pinned to the centre-right edge of a
 * BoxWithConstraints, sized from the box's measured maximum width. It keeps no state of its own.
 * Every constructor argument is forwarded unchanged to RecipeDrawerDetails, so the caller-owned
 * MutableState values are read and written there.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll

import java.time.LocalDate

import kotlin.Unit

import kotlinx.serialization.json.JsonObject

    /**
     * For example, a 1000dp box gives a 460dp drawer and a 600dp box gives a full 600dp one. At
     * exactly 840dp the fixed width applies.
     */
@Composable
internal fun BoxWithConstraintsScope.WorkspaceBoxBody(
    mealView: MutableState<String>,
    write: Boolean,
    recipes: List<CalendarRecord>,
    referenceDisplay: Boolean,
    onEdit: (String, CalendarRecord?, JsonObject?) -> Unit,
    week: MutableState<LocalDate>,
    limit: MutableState<Int>,
    displayTools: MutableState<Boolean>,
    lists: List<CalendarRecord>,
    destination: String,
    target: MutableState<String>,
    state: CalendarState,
    pending: Set<String>,
    reviewId: MutableState<String?>,
    model: CalendarModel,
    preview: MutableState<CollaborationPreview?>,
) {
    val scope = this
        // Wide screens get a fixed-width drawer; narrow ones use the full width.
        val drawerWidth = if (scope.maxWidth >= 840.dp) 460.dp else scope.maxWidth
        // align is only available with a box scope as receiver, which is why with(scope) comes
        // first. The test tag lets UI tests locate the drawer.
        Surface(
            with(scope) { Modifier.align(Alignment.CenterEnd) }
                .width(drawerWidth)
                .fillMaxHeight()
                .testTag("calendar.display.recipe.drawer"),
            color = Color.White,
        ) {
            // Arguments are passed by position. Several share a type (mealView, target and
            // reviewId; write and referenceDisplay; recipes and lists), so swapping two of them
            // would still compile while wiring the wrong value.
            // The drawer's body is the recipe pages (by their own parameter order), scrolling.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { recipePages(
                write,
                recipes,
                referenceDisplay,
                mealView,
                onEdit,
                week,
                limit,
                displayTools,
                lists,
                destination,
                target,
                state,
                pending,
                reviewId,
                model,
                preview,
            ) }
        }
    }
