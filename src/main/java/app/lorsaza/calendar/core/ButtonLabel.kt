/*
 * Wraps a fixed label as a RowScope composable that shows it through calendarText.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ButtonLabel(private val label: String) {
@Composable
private fun RowScope.invoke() { Text(calendarText(label)) }
}
