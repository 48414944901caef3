/*
 * Emits the "Cancel" label via calendarText as row content, such as a button's RowScope slot.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CancelLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Cancel")) }
}
