/*
 * Shows the "Full screen" label through calendarText; invoke needs a RowScope receiver to run.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FullScreenLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Full screen")) }
}
