/*
 * The calendar's dialog window: Compose's Dialog with the given properties, attached to the
 * display hardware like every calendar dialog (CalendarEventDialogWindow).
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun CalendarDialog(onDismissRequest: () -> Unit, properties: DialogProperties = DialogProperties(), content: @Composable () -> Unit) =
    Dialog(onDismissRequest, properties) {
        CalendarEventDialogWindow()
        content()
    }
