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

import java.time.LocalDate

import kotlin.Unit

import kotlinx.serialization.json.JsonObject

private class RecipeDrawerContent(
    private val mealView: MutableState<String>,
    private val write: Boolean,
    private val recipes: List<CalendarRecord>,
    private val referenceDisplay: Boolean,
    private val onEdit: (String, CalendarRecord?, JsonObject) -> Unit,
    private val week: MutableState<LocalDate>,
    private val limit: MutableState<Int>,
    private val displayTools: MutableState<Boolean>,
    private val lists: List<CalendarRecord>,
    private val destination: String,
    private val target: MutableState<String>,
    private val state: CalendarState,
    private val pending: Set<String>,
    private val reviewId: MutableState<String>,
    private val model: CalendarModel,
    private val preview: MutableState<CollaborationPreview?>,
) : @Composable BoxWithConstraintsScope.() -> Unit {
    /**
     * For example, a 1000dp box gives a 460dp drawer and a 600dp box gives a full 600dp one. At
     * exactly 840dp the fixed width applies.
     */
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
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
            RecipeDrawerDetails(
                mealView,
                write,
                recipes,
                referenceDisplay,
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
            )
        }
    }
}
