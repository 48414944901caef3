/*
 * The calendar's alert dialog: Material 3's AlertDialog with the same slots, so every screen's
 * confirmations share one entry point. Title, text and the dismiss button are optional.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.window.DialogProperties

@Composable
fun CalendarAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    // Each slot runs in the dialog's own window with the opening screen's context, density,
    // direction and presentation.
    val context = LocalContext.current
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val presentation = LocalCalendarPresentation.current
    fun window(body: @Composable () -> Unit): @Composable () -> Unit = CalendarAlertDialogWindowSlot(context, density, direction, presentation, body)
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = window(confirmButton),
        modifier = modifier,
        dismissButton = dismissButton?.let(::window),
        title = title?.let(::window),
        text = text?.let(::window),
        properties = properties,
    )
}
