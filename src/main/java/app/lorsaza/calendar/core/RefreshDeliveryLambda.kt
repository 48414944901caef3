/*
 * Shows the "Refresh delivery & history" label through calendarText as a single Text in a row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RefreshDeliveryLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Refresh delivery & history")) }
}
