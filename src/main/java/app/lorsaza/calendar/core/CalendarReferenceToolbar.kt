/*
 * Registers composable toolbar content with a host taken from a composition local, and returns
 * whether a host existed. The stored lambda forwards to the newest content, so recompositions
 * update it without re-registering.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

val LocalCalendarReferenceToolbar = staticCompositionLocalOf<CalendarReferenceToolbarHost?> {
    null
}

// The same local under the lower-case name the display provides.
@get:JvmName("localCalendarReferenceToolbarAlias")
val localCalendarReferenceToolbar get() = LocalCalendarReferenceToolbar

@Composable
fun CalendarReferenceToolbar(content: @Composable RowScope.() -> Unit): Boolean {
    // Without a provided host, nothing is registered and false is returned.
    val host = LocalCalendarReferenceToolbar.current ?: return false
    val latestContent by rememberUpdatedState(content)
    DisposableEffect(host) {
        // This wrapper's identity is what onDispose compares against.
        val registeredContent: @Composable RowScope.() -> Unit = { latestContent() }
        host.content = registeredContent
        onDispose {
            // Only clear the host if no other toolbar has replaced this content meanwhile.
            if (host.content === registeredContent) {
                host.content = null
            }
        }
    }
    return true
}
