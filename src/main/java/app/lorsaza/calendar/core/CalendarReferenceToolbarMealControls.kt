/*
 * Wraps the workspace meal controls as a RowScope content lambda. The constructor captures the
 * menu, view, week and tool states, the write flag, the edit callback and the records, and invoke
 * forwards them unchanged.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlin.jvm.functions.Function3
import kotlinx.serialization.json.JsonObject

private class CalendarReferenceToolbarMealControls(
    private val referenceDisplay: Boolean,
    private val viewMenu: MutableState<Boolean>,
    private val mealView: MutableState<String>,
    private val week: MutableState<LocalDate>,
    private val presentation: CalendarPresentationPolicy.Resolved,
    private val toolsMenu: MutableState<Boolean>,
    private val displayTools: MutableState<Boolean>,
    private val write: Boolean,
    private val onEdit: (String, CalendarRecord?, JsonObject?) -> Unit,
    private val records: List<CalendarRecord>,
) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(Card: RowScope, composer: Composer?, changed: Int) {
        // The arguments are positional, and several neighbours share a type (three
        // MutableState<Boolean>, two Boolean), so a reordering would still compile but swap their
        // meaning.
        Card.calendarCollaborationWorkspaceMealControls(referenceDisplay, viewMenu, mealView, week, presentation, toolsMenu, displayTools, write, onEdit, records)
    }
}
