/*
 * Loops over pointer events and writes a shared last-touch timestamp whenever one involves a
 * press.
 */
package app.lorsaza.calendar.core

import android.os.SystemClock
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Records the time of any pointer event that involves a press, without consuming it.
internal val CalendarMediaActivityPointerHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees each event before descendants can consume it.
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            // Checking previousPressed also counts the release event.
            if (event.changes.any { it.pressed || it.previousPressed }) {
                CalendarMediaInteraction.lastTouch = SystemClock.elapsedRealtime()
            }
        }
    }
}
