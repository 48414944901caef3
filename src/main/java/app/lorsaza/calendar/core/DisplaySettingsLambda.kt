/*
 * Emits the "Display settings" label via calendarText; the RowScope receiver limits calls to row
 * content.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DisplaySettingsLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Display settings")) }
}
