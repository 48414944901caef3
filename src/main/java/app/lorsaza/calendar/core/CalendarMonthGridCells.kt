/*
 * One cell of the month grid: the day's number and the titles of its first events, and the tap
 * that makes a cell the selected date.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Three titles at most; the rest are counted.
@Composable
internal fun DayCell(day: LocalDate, selected: LocalDate, events: List<Occurrence>) {
    Column(Modifier.padding(2.dp)) {
        DayNumber(day)
        events.take(3).forEach { Text(it.title, color = calendarCategoryColor(it.color), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        if (events.size > 3) Text("+${events.size - 3}", color = CalendarDesign.muted, fontSize = 11.sp)
    }
}

internal fun choose(onSelectDate: (String) -> Unit, selectedState: MutableState<String>, date: LocalDate) {
    selectedState.value = date.toString()
    onSelectDate(date.toString())
}
