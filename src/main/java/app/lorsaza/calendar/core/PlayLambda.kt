/*
 * Draws the "Play" label through calendarText, callable only where a RowScope receiver is present.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PlayLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Play")) }
}
