/*
 * Wraps the workspace meal controls as a RowScope content lambda. The constructor captures the
 * menu, view, week and tool states, the write flag, the edit callback and the records, and invoke
 * forwards them unchanged.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

internal fun CalendarReferenceToolbarMealControls(
    referenceDisplay: Boolean,
    viewMenu: MutableState<Boolean>,
    mealView: MutableState<String>,
    week: MutableState<LocalDate>,
    presentation: CalendarPresentationPolicy.Resolved,
    toolsMenu: MutableState<Boolean>,
    displayTools: MutableState<Boolean>,
    write: Boolean,
    onEdit: (String, CalendarRecord?, JsonObject?) -> Unit,
    records: List<CalendarRecord>,
): @Composable RowScope.() -> Unit = {
    // The arguments are positional, and several neighbours share a type (three
    // MutableState<Boolean>, two Boolean), so a reordering would still compile but swap their
    // meaning.
    calendarCollaborationWorkspaceMealControls(referenceDisplay, viewMenu, mealView, week, presentation, toolsMenu, displayTools, write, onEdit, records)
}
