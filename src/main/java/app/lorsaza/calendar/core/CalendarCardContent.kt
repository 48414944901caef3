/*
 * Draws a calendar card: a month grid, the selected day's localized date, an "Events" label, and a
 * scrolling list of that day's occurrences. Tapping a grid day writes the day into the shared
 * selectedDate state. Each occurrence becomes a button that opens its series record through
 * openEvent.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

private class CalendarCardContent(private val today: LocalDate, private val selected: LocalDate, private val range: Pair<LocalDate, LocalDate>, private val monthEvents: List<Occurrence>, private val snapshot: Snapshot, private val locale: Locale, private val selectedDate: MutableState<String>, private val dayEvents: List<Occurrence>, private val records: List<CalendarRecord>, private val openEvent: (CalendarRecord, String) -> Unit, private val presentation: CalendarPresentationPolicy.Resolved) {
    /**
     * The ColumnScope receiver arrives as the card parameter, so the event list reaches
     * Modifier.weight through with(card).
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Only the ISO text of the tapped day is stored. This instance keeps its own selected
        // value, so the new choice shows only once the content is built again from the updated
        // state.
        DashboardMonth(today, selected, range, monthEvents, snapshot.household.timeZone, locale, true) { day -> selectedDate.value = day.toString() }
        HorizontalDivider(color = CalendarDesign.line)
        Text(selected.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)), color = CalendarDesign.muted, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(CalendarDesign.accent, CircleShape))
            Text(calendarText("Events"), fontSize = 16.sp)
        }

        // The event list takes the remaining card height and scrolls on its own.
        Column(with(card) { Modifier.weight(1f) }.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // With no events, only this message appears and the forEach below draws nothing.
            if (dayEvents.isEmpty()) Text(calendarText("No events for this day."), color = CalendarDesign.muted, fontSize = 16.sp)
            dayEvents.forEach { occurrence ->
                val record = records.firstOrNull { it.id == occurrence.seriesId }
                // A button without a record is disabled, so its click does nothing. Otherwise
                // openEvent gets the record plus recurrenceDate, which identifies the single
                // occurrence within the series.
                TextButton(
                    onClick = {
                        record?.let { openEvent(it, occurrence.recurrenceDate ?: occurrence.localDate) }
                    },
                    enabled = record != null,
                    contentPadding = PaddingValues(0.dp),
                    content = eventButtonContent(occurrence, snapshot, presentation),
                )
            }
        }
    }

}

// A day's event on the card's button: its time on that day, then its title.
private fun eventButtonContent(occurrence: Occurrence, snapshot: Snapshot, presentation: CalendarPresentationPolicy.Resolved): @Composable RowScope.() -> Unit = {
    Text(calendarCardTime(occurrence, LocalDate.parse(occurrence.localDate), snapshot.household.timeZone, presentation), color = CalendarDesign.muted, fontSize = 14.sp)
    Text(occurrence.title, Modifier.padding(start = 8.dp).weight(1f), color = CalendarDesign.ink, fontSize = 16.sp, maxLines = 1)
}
