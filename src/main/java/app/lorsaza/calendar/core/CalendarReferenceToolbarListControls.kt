/*
 * Wraps the workspace list controls as a RowScope content lambda and forwards the shared
 * displayTools state to calendarCollaborationWorkspaceListControls on the receiving row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun CalendarReferenceToolbarListControls(
    displayTools: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = { calendarCollaborationWorkspaceListControls(displayTools) }
