/*
 * Captures the values a dialog window needs (context, density, direction, resolved presentation)
 * together with its body. Invoking it calls CalendarWindowLocals with exactly those values.
 * Implementing the composable function type lets it replace a lambda.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

private class CalendarAlertDialogWindow3(
    private val context: Context,
    private val density: Density,
    private val direction: LayoutDirection,
    private val presentation: CalendarPresentationPolicy.Resolved,
    private val body: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() =
        CalendarWindowLocals(context, density, direction, presentation, body)
}
