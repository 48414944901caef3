/*
 * Displays the given label text in a row, after passing it through calendarText with no arguments.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.OutlinedButtonLabel(
    label: String,
) {
    Text(calendarText(label))
}
