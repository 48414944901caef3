/*
 * Shows the "Remove from this screen" label, passed through calendarText, as row content Text.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RemoveFromScreenLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Remove from this screen")) }
}
