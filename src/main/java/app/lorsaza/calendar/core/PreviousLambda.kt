/*
 * Renders the "Previous" label via calendarText as Text inside a row's content scope.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PreviousLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Previous")) }
}
