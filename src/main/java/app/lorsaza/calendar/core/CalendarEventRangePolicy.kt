/*
 * Keeps an event's start before its end while one of them is edited. A range holds two texts of
 * one form: bare ISO dates for an all-day event (the end exclusive) or "yyyy-MM-ddTHH:mm" local
 * times for a timed one. choose sets the edited field and adds it to the edited set. The other end
 * moves with it, keeping the range's length, when it has not been edited itself or when it would
 * no longer follow: a 09:00-10:00 event whose start becomes 11:00 ends at 12:00. It also gives the
 * hours a time picker lists and the 24-hour value of an hour picked on a 12-hour clock.
 */
package app.lorsaza.calendar.core

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object CalendarEventRangePolicy {
    private val minutes = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    fun choose(input: CalendarEventRangeInput, field: String, value: String, allDay: Boolean): CalendarEventRangeInput {
        val edited = input.edited + field
        if (allDay) {
            val start = LocalDate.parse(input.start.take(10))
            val end = LocalDate.parse(input.end.take(10))
            // An empty or reversed range counts as one day long.
            val days = ChronoUnit.DAYS.between(start, end).takeIf { it > 0 } ?: 1
            val chosen = LocalDate.parse(value.take(10))
            return if (field == "start") {
                val next = if ("end" !in input.edited || !end.isAfter(chosen)) chosen.plusDays(days) else end
                CalendarEventRangeInput(chosen.toString(), next.toString(), edited)
            } else {
                val first = if (!chosen.isAfter(start)) chosen.minusDays(days) else start
                CalendarEventRangeInput(first.toString(), chosen.toString(), edited)
            }
        }
        val start = LocalDateTime.parse(input.start)
        val end = LocalDateTime.parse(input.end)
        // An empty or reversed range counts as one hour long.
        val length = Duration.between(start, end).takeIf { !it.isNegative && !it.isZero } ?: Duration.ofHours(1)
        val chosen = LocalDateTime.parse(value)
        return if (field == "start") {
            val next = if ("end" !in input.edited || !end.isAfter(chosen)) chosen.plus(length) else end
            CalendarEventRangeInput(chosen.format(minutes), next.format(minutes), edited)
        } else {
            val first = if (!chosen.isAfter(start)) chosen.minus(length) else start
            CalendarEventRangeInput(first.format(minutes), chosen.format(minutes), edited)
        }
    }

    /**
     * A 12-hour clock lists 12, 1, ..., 11 (12 stands for midnight and noon); a 24-hour clock
     * lists 0..23.
     */
    fun pickerHours(twelve: Boolean): List<Int> = if (twelve) listOf(12) + (1..11) else (0..23).toList()

    /**
     * 12 AM gives 0, 12 PM gives 12, 3 PM gives 15.
     */
    fun clockHour(hour: Int, pm: Boolean): Int = hour % 12 + if (pm) 12 else 0
}
