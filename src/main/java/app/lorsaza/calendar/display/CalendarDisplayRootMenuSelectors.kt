/*
 * Two private composables each pair a clickable control with a CalendarDropdownMenu inside a
 * top-start Box. The caller owns the expanded state: tapping the control sets it to true, and
 * dismissing the menu sets it to false. The same state is passed to the menu items so a choice can
 * close the menu. The member selector is a tinted rounded Surface and the view selector is a plain
 * TextButton.
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarDropdownMenu
import app.lorsaza.calendar.core.Snapshot
import app.lorsaza.calendar.core.calendarText

// Composable helpers that draw the member selector and the view selector buttons,
// each with its dropdown menu.
internal class CalendarDisplayRootMenuSelectors {
    /**
     * Snapshot may be null and is passed unchanged to both the surface content and the menu items,
     * along with the selected member state.
     */
    @Composable
    private fun memberSelector(
        expanded: MutableState<Boolean>,
        snapshot: Snapshot?,
        selectedMember: MutableState<String?>,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            val surfaceShape = RoundedCornerShape(28.dp)
            // The fill is the design line colour at 30% alpha, giving a faint pill background.
            val containerColor = CalendarDesign.line.copy(alpha = 0.30f)
            Surface(
                onClick = { expanded.value = true },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .semantics {
                        // Gives screen readers one localized label for the whole clickable
                        // surface, whatever its inner content shows.
                        contentDescription = calendarText("Members & calendars")
                    },
                shape = surfaceShape,
                color = containerColor,
            ) {
                memberSelectorSurfaceContent(snapshot, selectedMember)
            }
            // Visibility reads expanded.value, so the menu recomposes open or closed whenever the
            // shared state changes.
            CalendarDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
            ) {
                memberMenuItems(selectedMember, expanded, snapshot)
            }
        }
    }

    @Composable
    private fun viewSelector(
        expanded: MutableState<Boolean>,
        selectedView: MutableState<String>,
        selectedCalendar: MutableState<String?>,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(
                onClick = { expanded.value = true },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("calendar.display.view"),
            ) {
                viewSelectorLabel(selectedView)
            }
            CalendarDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
            ) {
                // selectedCalendar is passed alongside selectedView so a view choice can also read
                // or change the selected calendar.
                viewMenuItems(selectedView, expanded, selectedCalendar)
            }
        }
    }
}
