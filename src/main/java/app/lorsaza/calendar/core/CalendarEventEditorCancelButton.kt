/*
 * Renders a Cancel button that closes the category chooser by clearing chooseCategory without
 * touching any draft, and is disabled while busy.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable fun CalendarEventEditorCancelButton(state:CalendarState,chooseCategory:MutableState<Boolean>){
    TextButton(onClick = { chooseCategory.value = false }, enabled = !state.busy) { Text(calendarText("Cancel")) }
}
