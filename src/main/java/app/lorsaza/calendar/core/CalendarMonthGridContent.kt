/*
 * Lays out a month-style calendar grid inside a constrained box: a header row of seven weekday
 * labels, then six rows of seven day cells starting at the first date of the range. Each cell
 * shows the events that fall on that day in the given zone. The cell equal to the selected date is
 * tinted. Tapping a cell passes its date, the callback and the shared selection state to choose.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
internal fun BoxWithConstraintsScope.CalendarMonthGridContent(
    range: Pair<LocalDate, LocalDate>,
    locale: Locale,
    events: List<Occurrence>,
    date: LocalDate,
    selectedState: MutableState<String>,
    onSelectDate: (String) -> Unit,
    zone: String,
) {
    // Every column shares this width, so header labels and day cells line up; for example, 350 dp
    // of available width gives 50 dp per cell.
    val cellWidth = maxWidth / 7
    Column {
        Row {
            // Labels come from the first seven dates of the range, so the header follows the same
            // weekday order as the grid below, whatever weekday range.first falls on.
            for (dayOffset in 0L..6L) {
                val format = range.first.plusDays(dayOffset).format(
                    DateTimeFormatter.ofPattern("EEE", locale),
                )
                Text(
                    format,
                    Modifier.width(cellWidth),
                    color = CalendarDesign.muted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Six rows of seven days, starting at the first day of the range
        for (week in (0L..41L).map { range.first.plusDays(it) }.chunked(7)) {
            Row {
                for (day in week) {
                    // The full event list is scanned once per cell, 42 times per grid, and onDay
                    // with the zone decides whether an event belongs to this date.
                    val dayEvents = events.filter { CalendarDisplayMath.onDay(it, day, zone) }
                    // Only the cell equal to the selected date is tinted; all other days,
                    // including those from adjacent months, stay white.
                    val dayContainer = if (day == date) {
                        Color(0xFFEAF0FF)
                    } else {
                        Color.White
                    }
                    Surface(
                        modifier = Modifier
                            .width(cellWidth)
                            .heightIn(min = 64.dp)
                            .semantics {
                                // The accessibility label and selected flag match the visual tint,
                                // so screen readers report the same selection that is drawn.
                                contentDescription = calendarText(
                                    "Select {0}",
                                    listOf(dayTitle(locale, day)),
                                )
                                selected = day == date
                            }
                            .clickable { choose(onSelectDate, selectedState, day) },
                        shape = RoundedCornerShape(8.dp),
                        color = dayContainer,
                    ) {
                        DayCell(day, date, dayEvents)
                    }
                }
            }
        }
    }
}

// The month grid of a dashboard card, on the selected day; a tapped day goes to onSelect.
@Composable
internal fun DashboardMonth(
    today: LocalDate, selected: LocalDate, range: Pair<LocalDate, LocalDate>, events: List<Occurrence>, zone: String, locale: Locale,
    compact: Boolean, onSelect: (LocalDate) -> Unit,
) {
    val selection = remember(selected) { mutableStateOf(selected.toString()) }
    BoxWithConstraints { CalendarMonthGridContent(range, locale, events, selected, selection, { onSelect(LocalDate.parse(it)) }, zone) }
}
