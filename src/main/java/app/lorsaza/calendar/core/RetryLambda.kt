/*
 * Shows the "Retry" label through calendarText, limited to one line so it never wraps.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RetryLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Retry"), maxLines = 1) }
}
