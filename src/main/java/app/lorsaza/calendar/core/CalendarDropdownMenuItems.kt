/*
 * Turns column-scoped menu content into a no-argument composable by running it against a
 * ColumnScope captured at construction.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class CalendarDropdownMenuItems(
    private val column: ColumnScope,
    private val content: @Composable ColumnScope.() -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() = column.content()
}
