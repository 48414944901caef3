/*
 * Shows Edit and Remove buttons for one managed device inside a FlowRow, and only records which
 * device the user picked in one of two shared state holders.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CalendarDeviceActionsContent(
    private val managed: ManagedDevice,
    private val editing: MutableState<ManagedDevice?>,
    private val removing: MutableState<ManagedDevice?>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        TextButton(onClick = { editing.value = managed }, content = { Text("Edit") })
        // Nothing is deleted here; the device is only stored in removing, so any confirmation or
        // removal happens wherever that state is read.
        TextButton(onClick = { removing.value = managed }, content = { Text("Remove") })
    }
}
