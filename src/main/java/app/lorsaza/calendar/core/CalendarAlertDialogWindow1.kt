/*
 * Wraps a dialog body with the window's context, density, layout direction and resolved
 * presentation policy, and hands all five values to CalendarWindowLocals each time it is invoked.
 * The class is itself a composable function type, so it can be passed wherever a no-argument
 * composable is expected.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

private class CalendarAlertDialogWindow1(
    private val context: Context,
    private val density: Density,
    private val direction: LayoutDirection,
    private val presentation: CalendarPresentationPolicy.Resolved,
    private val body: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() =
        CalendarWindowLocals(context, density, direction, presentation, body)
}
