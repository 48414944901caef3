/*
 * Gives a dialog window's body the values of the screen that opened it: its context, density,
 * layout direction and resolved presentation (CalendarAlertDialogWindowSlot captures them).
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

@Composable
internal fun CalendarWindowLocals(
    context: Context,
    density: Density,
    direction: LayoutDirection,
    presentation: CalendarPresentationPolicy.Resolved,
    body: @Composable () -> Unit,
) = CompositionLocalProvider(
    LocalContext provides context,
    LocalDensity provides density,
    LocalLayoutDirection provides direction,
    LocalCalendarPresentation provides presentation,
    content = body,
)
