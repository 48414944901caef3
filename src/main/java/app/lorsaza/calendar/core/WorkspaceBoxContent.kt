/*
 * Wraps the calendar workspace as a composable function object. When invoked, it first emits the
 * event dialog window. It then lays out a box that fills all available space, with
 * WorkspaceBoxBody as its content, and passes that body every constructor value unchanged.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

/**
 * The MutableState fields are references to state holders, so the body and the code that built
 * this instance read and write the same holders.
 */
internal class WorkspaceBoxContent(
    private val mealView: MutableState<String>,
    private val write: Boolean,
    private val allRecipes: List<CalendarRecord>,
    private val referenceDate: Boolean,
    private val edit: (String, CalendarRecord?, JsonObject?) -> Unit,
    private val anchor: MutableState<LocalDate>,
    private val visibleDays: MutableState<Int>,
    private val timed: MutableState<Boolean>,
    private val shareableLists: List<CalendarRecord>,
    private val defaultList: String,
    private val track: MutableState<String>,
    private val state: CalendarState,
    private val busy: Set<String>,
    private val reviewId: MutableState<String?>,
    private val model: CalendarModel,
    private val collaborationPreview: MutableState<CollaborationPreview?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CalendarEventDialogWindow()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Arguments are forwarded in declaration order. Several of them share a type: write
            // and referenceDate are both Boolean, allRecipes and shareableLists are both lists,
            // and mealView and track are both MutableState<String>. Swapping any of these pairs
            // would still compile but would change what each value means.
            WorkspaceBoxBody(mealView, write, allRecipes, referenceDate, edit, anchor, visibleDays, timed, shareableLists, defaultList, track, state, busy, reviewId, model, collaborationPreview)
        }
    }
}
