/*
 * Builds the tasks workspace toolbar row. Each call passes the row scope, together with the day,
 * records, sections, callback and three shared mutable states captured at construction, to
 * taskControls.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.time.LocalDate

internal class CalendarTasksWorkspaceToolbar(
    private val displayDay: LocalDate,
    private val rows: List<CalendarRecord>,
    private val limitDelegate: MutableState<Int>,
    private val filterMenuDelegate: MutableState<Boolean>,
    private val sectionDelegate: MutableState<String>,
    private val sections: List<String>,
    private val onDisplayDay: (LocalDate) -> Unit,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        toolbarScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C163@13089L14:CalendarTasksUI.kt#g9kk4n")
        var dirty = changed
        // When the caller's flags hold no bits for the scope (mask 6), the composer decides: 4 if
        // toolbarScope changed, 2 if not. For example, changed=16 with an unchanged scope gives
        // dirty=18, so the skip below can apply.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(toolbarScope)) 4 else 2
        }
        // Nothing changed since the last composition: skip this group.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                153240684,
                dirty,
                -1,
                "app.lorsaza.calendar.core.CalendarTasksWorkspace.<anonymous> (CalendarTasksUI.kt:163)",
            )
        }
        // Only the scope's bits of dirty (mask 14) are passed on, because toolbarScope is the only
        // argument taken from this call.
        taskControls(
            toolbarScope,
            displayDay,
            rows,
            limitDelegate,
            filterMenuDelegate,
            sectionDelegate,
            sections,
            onDisplayDay,
            composer,
            dirty and 14,
        )
        // This check matches the one before traceEventStart, so start and end events stay paired.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
