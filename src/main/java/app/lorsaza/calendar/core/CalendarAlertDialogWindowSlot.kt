/*
 * Wraps a dialog body with the window's context, density, layout direction and resolved
 * presentation policy, and hands all five values to CalendarWindowLocals each time it is invoked.
 * It is the composable lambda that CalendarAlertDialog passes for each of its slots.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal fun CalendarAlertDialogWindowSlot(
    context: Context,
    density: Density,
    direction: LayoutDirection,
    presentation: CalendarPresentationPolicy.Resolved,
    body: @Composable () -> Unit,
): @Composable () -> Unit = {
        CalendarWindowLocals(context, density, direction, presentation, body)
}
