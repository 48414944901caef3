/*
 * The app's dropdown menu: a Material 3 DropdownMenu on the design's surface colour whose items
 * are the caller's column-scoped content, run through CalendarDropdownMenuItems.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable

@Composable
fun CalendarDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest, containerColor = CalendarDesign.surface) {
        CalendarDropdownMenuItems(this, content)()
    }
}
