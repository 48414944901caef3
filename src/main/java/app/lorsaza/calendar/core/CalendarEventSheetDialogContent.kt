/*
 * Returns a composable block that, when run, calls CalendarEventDialogWindow() first and then
 * draws a side sheet that hosts CalendarEventSheetLayout with the four given slots passed through
 * unchanged.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private fun CalendarEventSheetDialogContent(
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit
): @Composable () -> Unit = {
    val calendarEventSheetContent = @Composable {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The sheet is anchored to the right edge at full height. Windows at least 840dp wide
            // get a fixed 460dp panel, so 900dp gives 460dp. Narrower windows use the whole width,
            // so 600dp gives 600dp.
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(if (maxWidth >= 840.dp) 460.dp else maxWidth)
                    .fillMaxHeight(),
                color = MaterialTheme.colorScheme.surface
            ) {
                // imePadding sits inside the surface, so the surface keeps its full height while
                // the content area shrinks above the soft keyboard.
                BoxWithConstraints(Modifier.fillMaxSize().imePadding()) {
                    CalendarEventSheetLayout(
                        title = title,
                        text = text,
                        dismissButton = dismissButton,
                        confirmButton = confirmButton
                    )
                }
            }
        }
    }
    CalendarEventDialogWindow()
    calendarEventSheetContent()
}
