/*
 * Adds Connect display and Settings entries to a dropdown menu. Each entry first closes the menu
 * by clearing navigationMenu, then acts.
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.lorsaza.calendar.core.calendarText

@Composable
internal fun ColumnScope.CalendarDisplayMenuItems(
    connect: () -> Unit,
    tab: MutableState<String>,
    navigationMenu: MutableState<Boolean>,
) {
    DropdownMenuItem(text = { Text(calendarText("Connect display")) }, onClick = { navigationMenu.value = false; connect() })
    // Unlike connect, this entry switches tab to settings itself.
    DropdownMenuItem(text = { Text(calendarText("Settings")) }, onClick = { navigationMenu.value = false; tab.value = "settings" })
}
