/*
 * Computes the date spans a calendar view shows, steps from one span to the next, and decides
 * which event occurrences fall on a day or are still ahead. Visible occurrences come from a
 * replica's precomputed list where its window covers the span, and from expanding event records
 * through CalendarTimeEngine for any days outside it. A separate check reports whether the device
 * is inside its configured sleep period.
 */
package app.lorsaza.calendar.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

object CalendarDisplayMath {
    fun range(date: LocalDate, mode: String, firstDay: Int = 1, weekFromToday: Boolean = false, weekDays: Int = 7): Pair<LocalDate, LocalDate> = when (mode) {
        "month" -> {
            // A firstDay of 0 is mapped to DayOfWeek 7 (Sunday), values 1 to 7 map directly, and
            // any other value makes DayOfWeek.of throw.
            val offset = DayOfWeek.of(if (firstDay == 0) 7 else firstDay)
            val start = date.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(offset))
            // The grid always spans six full weeks, 42 days, so any month fits. For example, with
            // firstDay 1 and a month whose 1st is a Saturday, the grid starts five days before the
            // 1st.
            start to start.plusDays(41)
        }
        "week" -> {
            val start = if (weekFromToday) date
            else date.with(TemporalAdjusters.previousOrSame(DayOfWeek.of(if (firstDay == 0) 7 else firstDay)))
            // weekDays is clamped to 1..7, so the end falls 0 to 6 days after the start.
            // weekFromToday starts the span at the given date instead of at the week's first day.
            start to start.plusDays(weekDays.coerceIn(1, 7) - 1L)
        }
        "agenda" -> date to date.plusDays(29)
        else -> date to date
    }
    fun monthRange(date: LocalDate, firstDay: Int): Pair<LocalDate, LocalDate> {
        val offset = DayOfWeek.of(if (firstDay == 0) 7 else firstDay)
        // Unlike range, this trims the grid to the weeks the month touches. The end is the day
        // before the week start on or after the month's last day, so with firstDay 1 the grid ends
        // on a Sunday.
        return date.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(offset)) to
            date.withDayOfMonth(date.lengthOfMonth()).with(TemporalAdjusters.nextOrSame(offset.minus(1)))
    }
    fun navigate(date: LocalDate, mode: String, offset: Long): LocalDate = when (mode) {
        "month" -> date.plusMonths(offset)
        "week" -> date.plusWeeks(offset)
        "agenda" -> date.plusDays(offset * 30)
        else -> date.plusDays(offset)
    }
    /**
     * All-day events hold ISO dates with an exclusive end and are compared as dates. Timed events
     * hold instants and count for the day if they start before the next day begins and end after
     * this day begins, using CalendarZones.dayStart for the zone.
     */
    fun onDay(event: Occurrence, date: LocalDate, zone: String): Boolean = if (event.allDay)
        date >= LocalDate.parse(event.start) && date < LocalDate.parse(event.end)
    else Instant.parse(event.start) < CalendarZones.dayStart(date.plusDays(1), zone) && Instant.parse(event.end) > CalendarZones.dayStart(date, zone)
    fun onDay(event: Occurrence, date: LocalDate, zone: ZoneId): Boolean = onDay(event, date, zone.id)
    fun visibleOccurrences(
        snapshot: Snapshot,
        range: Pair<LocalDate, LocalDate>,
        replica: CalendarReplica?
    ): List<Occurrence> {
        val zone = snapshot.household.timeZone
        val exceptions = snapshot.eventExceptions.orEmpty().groupBy { it.seriesId }
        val windowStart = replica?.windowFrom?.let(LocalDate::parse)
        val windowEnd = replica?.windowThrough?.let(LocalDate::parse)
        // Without a complete replica window, or when the range lies wholly outside it, every event
        // record is expanded for the range.
        if (replica == null || windowStart == null || windowEnd == null || range.first > windowEnd || range.second < windowStart) {
            return expand(snapshot, zone, exceptions, range.first, range.second)
        }
        // Use the replica's occurrences where its window overlaps the range and expand records for the parts outside it.
        val startText = range.first.toString()
        // Upper bounds are exclusive, so the day after range.second is used. All-day occurrences
        // are compared as ISO date strings, which order the same way as the dates.
        val endText = range.second.plusDays(1).toString()
        val startInstant = CalendarZones.dayStart(range.first, zone)
        val endInstant = CalendarZones.dayStart(range.second.plusDays(1), zone)
        val cached = replica.occurrences.filter { occurrence ->
            if (occurrence.allDay) occurrence.start < endText && occurrence.end > startText
            else Instant.parse(occurrence.start) < endInstant && Instant.parse(occurrence.end) > startInstant
        }
        if (range.first >= windowStart && range.second <= windowEnd) return cached
        // Days before and after the window are expanded separately, and expand returns nothing for
        // an empty side. distinctBy keeps the first copy of an id, so a cached occurrence wins
        // over one that an expansion also produced.
        val head = expand(snapshot, zone, exceptions, range.first, windowStart.minusDays(1))
        val tail = expand(snapshot, zone, exceptions, windowEnd.plusDays(1), range.second)
        return (cached + head + tail).distinctBy { it.id }
    }

    private fun expand(
        snapshot: Snapshot,
        zone: String,
        exceptions: Map<String, List<EventException>>,
        from: LocalDate,
        through: LocalDate
    ): List<Occurrence> {
        if (from > through) return emptyList()
        return snapshot.records.filter { it.kind == "event" && !it.deleted }.flatMap {
            // A record that fails to expand contributes no occurrences instead of failing the
            // whole list.
            runCatching {
                CalendarTimeEngine.expand(it, from.toString(), through.toString(), zone, exceptions[it.id].orEmpty())
            }.getOrDefault(emptyList())
        }
    }
    fun upcoming(events: List<Occurrence>, now: Instant, zone: ZoneId): List<Occurrence> = upcoming(events, now, zone.id)
    fun resting(config: DeviceConfiguration?, now: ZonedDateTime, temporarilyAwake: Boolean = false): Boolean {
        // Sleep applies only when it is enabled and not temporarily overridden.
        if (config?.sleepEnabled != true || temporarilyAwake) return false
        val start = LocalTime.parse(config.sleepStart)
        val end = LocalTime.parse(config.sleepEnd)
        val time = now.toLocalTime()
        return when {
            start == end -> false
            // When start is later than end, the window crosses midnight: 22:00 to 06:00 covers
            // 23:00 and 05:00 but not 12:00. Equal times mean no sleep at all.
            start < end -> time >= start && time < end
            else -> time >= start || time < end
        }
    }
    /**
     * An all-day event stays upcoming until its exclusive end date passes today's local date.
     * Results sort by start, with all-day events placed at the start of their day in the zone, and
     * ties broken by title.
     */
    fun upcoming(events: List<Occurrence>, now: Instant, zone: String): List<Occurrence> = events.filter {
        if (it.allDay) LocalDate.parse(it.end) > CalendarZones.local(now, zone).toLocalDate()
        else Instant.parse(it.end) > now
    }.sortedWith(
        compareBy<Occurrence> {
            if (it.allDay) CalendarZones.dayStart(LocalDate.parse(it.start), zone) else Instant.parse(it.start)
        }.thenBy { it.title }
    )
}
