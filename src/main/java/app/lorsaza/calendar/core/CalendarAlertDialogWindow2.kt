/*
 * Holds a dialog window's context, density, layout direction, resolved presentation and body, and
 * forwards them unchanged to CalendarWindowLocals on every invocation. Because it implements a
 * composable function type, an instance can stand in for a plain composable lambda.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

private class CalendarAlertDialogWindow2(
    private val context: Context,
    private val density: Density,
    private val direction: LayoutDirection,
    private val presentation: CalendarPresentationPolicy.Resolved,
    private val body: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() =
        CalendarWindowLocals(context, density, direction, presentation, body)
}
