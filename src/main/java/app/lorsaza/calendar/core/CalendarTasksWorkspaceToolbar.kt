/*
 * Builds the tasks workspace toolbar row. Each call passes the row scope, together with the day,
 * records, sections, callback and three shared mutable states captured at construction, to
 * taskControls.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class CalendarTasksWorkspaceToolbar(
    private val displayDay: LocalDate?,
    private val rows: List<CalendarRecord>,
    private val limitDelegate: MutableState<Int>,
    private val filterMenuDelegate: MutableState<Boolean>,
    private val sectionDelegate: MutableState<String>,
    private val sections: List<String>,
    private val onDisplayDay: (LocalDate?) -> Unit,
) {
    // The toolbar scope is the only argument taken from this call; the rest were captured.
    @Composable
    operator fun invoke(toolbarScope: RowScope) {
        toolbarScope.taskControls(
            displayDay,
            rows,
            limitDelegate,
            filterMenuDelegate,
            sectionDelegate,
            sections,
            onDisplayDay,
        )
    }
}
