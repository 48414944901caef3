/*
 * Places the calendar editor in a full-height Surface pinned to the end edge of the enclosing box
 * and passes every slot unchanged to CalendarEditorDialogSurface. It must be called inside a
 * BoxWithConstraints, whose scope supplies both maxWidth and align.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.CalendarEditorDialogBox(
    topActions: Boolean,
    title: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    text: @Composable () -> Unit,
) {
    // With maxWidth 900.dp the sheet is 460.dp wide; at 600.dp it takes the full 600.dp, so below
    // the threshold the end alignment has no visible effect.
    Surface(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            // On wide screens the editor is a fixed-width sheet at the end edge.
            .width(if (maxWidth >= 840.dp) 460.dp else maxWidth)
            .fillMaxHeight(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        CalendarEditorDialogSurface(
            topActions = topActions,
            title = title,
            dismissButton = dismissButton,
            confirmButton = confirmButton,
            text = text,
        )
    }
}
