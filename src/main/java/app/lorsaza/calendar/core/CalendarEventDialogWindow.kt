/*
 * Attaches the display hardware to the window of the dialog this composable is hosted in, so the
 * dialog keeps the display's brightness; outside a dialog or off the display nothing is attached.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

@Composable
fun CalendarEventDialogWindow() {
    val context = LocalContext.current
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    DisposableEffect(window) {
        // attach returns the detach function; it is null when nothing was attached.
        val remove = window?.takeIf { CalendarDisplayHardware.applicable(context) }
            ?.let { CalendarDisplayHardware.get(context).attach(it) }
        onDispose { remove?.invoke() }
    }
}
