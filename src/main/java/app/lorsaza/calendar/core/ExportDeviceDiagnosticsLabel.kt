/*
 * Shows the fixed "Export device diagnostics" label as a Material 3 Text in a row, after passing
 * it through calendarText.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ExportDeviceDiagnosticsLabel() {
    Text(calendarText("Export device diagnostics"))
}
