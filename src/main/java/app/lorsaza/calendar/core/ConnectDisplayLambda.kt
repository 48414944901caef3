/*
 * Renders the "Connect display" label, passed through calendarText, as Text within a RowScope
 * content block.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ConnectDisplayLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Connect display")) }
}
