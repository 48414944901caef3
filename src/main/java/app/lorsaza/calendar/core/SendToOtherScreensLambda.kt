/*
 * Emits the "Send to other screens" label through calendarText as a Text inside a RowScope.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SendToOtherScreensLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Send to other screens")) }
}
