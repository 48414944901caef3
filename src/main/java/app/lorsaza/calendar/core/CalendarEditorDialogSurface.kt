/*
 * Fills the space it is given, insets it by the system bars and the on-screen keyboard, and hands
 * the slots to CalendarEditorDialogContent.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun CalendarEditorDialogSurface(
    topActions: Boolean,
    title: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    text: @Composable () -> Unit,
) {
    // systemBarsPadding consumes its insets first, so imePadding adds only the keyboard height
    // beyond the navigation bar instead of counting it twice.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding(),
    ) {
        CalendarEditorDialogContent(
            topActions = topActions,
            title = title,
            dismissButton = dismissButton,
            confirmButton = confirmButton,
            text = text,
        )
    }
}
