/*
 * Renders the "Save display settings" label via calendarText as Text within a row content block.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SaveDisplaySettingsLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Save display settings")) }
}
