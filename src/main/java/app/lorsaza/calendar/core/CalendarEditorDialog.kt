/*
 * Forwards the same title, text and button slots to one of two dialog paths and shows exactly one
 * of them; only the full-window path receives topActions.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties

/**
 * Without [customLayout] this is a standard alert dialog. With it, the dialog spans the whole
 * window and lays out title, text and actions itself, with [topActions] passed to that layout.
 */
@Composable
fun CalendarEditorDialog(
    customLayout: Boolean = false,
    topActions: Boolean = false,
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit
) {
    // On the alert path topActions has no effect, because it is never passed along.
    if (!customLayout) {
        CalendarAlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = confirmButton,
            dismissButton = dismissButton,
            title = title,
            text = text
        )
        // Returning here ensures the full-window dialog below is never also shown.
        return
    }

    // Turning off the platform default width and decorFitsSystemWindows lets the dialog span the
    // whole window, including behind the system bars.
    CalendarDialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        ),
        content = {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The box fills the dialog window; CalendarEditorDialogBox sets the editor in it as
                // a sheet, fixed-width at the end edge on wide windows and kept clear of the system
                // bars and the keyboard.
                CalendarEditorDialogBox(
                    topActions = topActions,
                    title = title,
                    dismissButton = dismissButton,
                    confirmButton = confirmButton,
                    text = text
                )
            }
        }
    )
}
