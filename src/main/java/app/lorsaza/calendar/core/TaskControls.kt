/*
 * Draws task controls inside a caller's row, using only caller-owned mutable states plus one
 * callback. Choosing a menu entry stores its title in section and closes the menu. The day
 * navigator shows only while section is "Day" and a day is set, and it reports moves through
 * onDisplayDay without changing any state itself. Load more raises visibleCount in steps of 50.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Task controls row: section filter menu, day navigation and the load-more button.
@Composable
fun RowScope.taskControls(
    displayDay: LocalDate?,
    records: List<CalendarRecord>,
    visibleCount: MutableState<Int>,
    filterMenu: MutableState<Boolean>,
    section: MutableState<String>,
    sections: List<String>,
    onDisplayDay: (LocalDate?) -> Unit
) {
    Box {
        TextButton({ filterMenu.value = true }) {
            // When "Day" is selected, the button reads "All". Every other section shows its own
            // title through calendarText.
            Text(calendarText(if (section.value == "Day") "All" else section.value), fontSize = 18.sp)
            CalendarReferenceIcon("expand", 20)
        }
        CalendarDropdownMenu(
            expanded = filterMenu.value,
            onDismissRequest = { filterMenu.value = false }
        ) {
            (listOf("Day") + sections).forEach { title ->
                DropdownMenuItem(
                    text = { Text(calendarText(title)) },
                    onClick = {
                        section.value = title
                        filterMenu.value = false
                    }
                )
            }
        }
    }

    // The "All" button below passes null, which hides this navigator once the caller updates
    // displayDay.
    if (displayDay != null && section.value == "Day") {
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = CalendarDesign.line.copy(alpha = 0.5f)
        ) {
            Row(
                modifier = Modifier.testTag("calendar.display.task-date"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // LocalDate handles month and year rollover, so stepping back from the first of a
                // month gives the last day of the previous month.
                IconButton(
                    { onDisplayDay(displayDay.minusDays(1L)) },
                    Modifier.calendarDescription("Previous period"),
                    content = { Icon(Icons.Default.chevronLeft, null) }
                )
                Text(
                    taskDate(displayDay.toString()),
                    fontSize = 18.sp
                )
                IconButton(
                    { onDisplayDay(displayDay.plusDays(1L)) },
                    Modifier.calendarDescription("Next period"),
                    content = { Icon(Icons.Default.chevronRight, null) }
                )
                TextButton({ onDisplayDay(null) }, content = { Text("All") })
            }
        }
    }
    // With 120 records and visibleCount 50, the button shows. After two clicks visibleCount is
    // 150, which is more than records.size, so the button hides.
    if (records.size > visibleCount.value) {
        TextButton({ visibleCount.value = visibleCount.value + 50 }, content = { Text("Load more") })
    }
}

// The day navigator's arrows; they follow the layout direction.
val ChevronLeftIcon: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowLeft
val ChevronRightIcon: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowRight
val Icons.Filled.chevronLeft: ImageVector get() = ChevronLeftIcon
val Icons.Filled.chevronRight: ImageVector get() = ChevronRightIcon
