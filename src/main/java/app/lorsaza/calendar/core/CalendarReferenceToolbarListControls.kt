/*
 * Wraps the workspace list controls as a RowScope content lambda and forwards the shared
 * displayTools state to calendarCollaborationWorkspaceListControls on the receiving row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function3

private class CalendarReferenceToolbarListControls(
    private val displayTools: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(Card: RowScope, composer: Composer?, changed: Int) { Card.calendarCollaborationWorkspaceListControls(displayTools) }
}
