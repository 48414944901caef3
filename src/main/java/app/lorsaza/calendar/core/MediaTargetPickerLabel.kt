/*
 * Shows the given action text as a plain label within a row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MediaTargetPickerLabel(action: String) {
    Text(action)
}
