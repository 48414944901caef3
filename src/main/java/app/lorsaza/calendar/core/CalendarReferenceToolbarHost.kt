/*
 * Holds the optional Compose toolbar content as observable state, so composables that read it
 * recompose when it changes.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CalendarReferenceToolbarHost {
    /**
     * Starts as null; only code in the same module can set it.
     */
    var content by mutableStateOf<(@Composable RowScope.() -> Unit)?>(null)
        internal set
}
