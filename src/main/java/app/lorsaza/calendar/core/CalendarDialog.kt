/*
 * The calendar's plain dialog window and the full-window editor layout CalendarEditorDialog shows
 * in it: title, the form (which scrolls itself), and the dismiss and confirm buttons above the form
 * (topActions) or below it.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun CalendarDialog(onDismissRequest: () -> Unit, properties: DialogProperties = DialogProperties(), content: @Composable () -> Unit) =
    Dialog(onDismissRequest, properties, content)

@Composable
internal fun CalendarEditorDialogContent(
    topActions: Boolean,
    title: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    text: @Composable () -> Unit,
) {
    val actions: @Composable ColumnScope.() -> Unit = {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
            dismissButton()
            confirmButton()
        }
    }
    // CalendarEditorDialogBox's sheet Surface gives the background and content colour.
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (topActions) actions()
        title()
        Box(Modifier.weight(1f)) { text() }
        if (!topActions) actions()
    }
}
