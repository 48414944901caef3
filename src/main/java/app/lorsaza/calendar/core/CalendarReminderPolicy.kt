/*
 * Turns a calendar snapshot into timed reminder plans and formats their text. sources pairs each
 * occurrence with its non-deleted series record and picks its minute offsets. planner returns a
 * function that anchors each source in time and emits one plan per offset. plans flattens these,
 * drops duplicate ids and sorts them. cloud rebuilds a plan from a delivery, and detail renders
 * its date and clock text. Preferences must pass valid before planner runs.
 */
package app.lorsaza.calendar.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

object CalendarReminderPolicy {
    /**
     * These defaults must pass valid, because planner requires that before it builds anything.
     */
    val defaults = ReminderPreferences(true, "default", "09:00", false, "22:00", "07:00")

    fun presentation(household: Household): CalendarPresentationPolicy.Resolved {
        val value = household.presentation?.values ?: CalendarPresentationPolicy.defaults
        return CalendarPresentationPolicy.resolve(value, locale = household.locale)
    }

    fun detail(item: CalendarReminderPlan): String {
        val fallback = CalendarPresentationPolicy.resolve()
        // The locale and clock style fall back to the default resolved presentation, and the time
        // is shown in the plan's quietTimeZone.
        val locale = item.locale ?: fallback.locale
        val time = CalendarZones.local(Instant.parse(item.start), item.quietTimeZone)
        val date = time.toLocalDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(locale)))
        return "$date · ${CalendarPresentationPolicy.clock(time.hour, time.minute, item.twelve ?: fallback.twelve, locale)}"
    }

    fun cloud(d: ReminderDelivery, household: Household): CalendarReminderPlan {
        // This is the key's text before ":snooze:", or null when the key has no snooze marker.
        val value = d.key.substringBefore(":snooze:").takeIf { it != d.key }
        val presentation = presentation(household)
        return CalendarReminderPlan(d.key, household.id, d.seriesId, d.occurrenceId, Instant.parse(d.at).toEpochMilli(), d.start, d.title, d.timeZone, d.sound, value, household.timeZone, presentation.locale, presentation.twelve)
    }

    /**
     * Times must be 24-hour HH:mm, so "9:00" and "24:00" both fail.
     */
    fun valid(p: ReminderPreferences) = p.sound in listOf("default", "silent") && listOf(p.allDayTime, p.quietStart, p.quietEnd).all { it.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$")) }

    fun quiet(at: Instant, zone: String, p: ReminderPreferences): Boolean {
        if (!p.quietEnabled) return false
        val time = CalendarZones.local(at, zone).toLocalTime()
        val first = LocalTime.parse(p.quietStart)
        val last = LocalTime.parse(p.quietEnd)
        // A start after the end means the quiet window wraps past midnight.
        return when {
            // Equal bounds mean no quiet window. For 22:00 to 07:00, 23:30 is quiet, and 07:00 is
            // not because the end is exclusive.
            first == last -> false
            first < last -> !time.isBefore(first) && time.isBefore(last)
            else -> !time.isBefore(first) || time.isBefore(last)
        }
    }

    fun plans(s: Snapshot, occurrences: List<Occurrence>, p: ReminderPreferences = defaults) =
        planner(s.household, p).let { build -> sources(s, occurrences).flatMap { build(it) }.distinctBy { it.id }.sortedWith(compareBy<CalendarReminderPlan>{it.at}.thenBy{it.id}).toList() }

    internal fun sources(snapshot: Snapshot, occurrences: List<Occurrence>): Sequence<CalendarReminderSource> {
        val records = snapshot.records.associateBy { it.id }
        val exceptions = snapshot.eventExceptions.orEmpty().groupBy { it.seriesId }
        return sequence {
            for (o in occurrences) {
                // Occurrences whose series is missing or deleted are skipped.
                val r = records[o.seriesId]?.takeUnless { it.deleted } ?: continue
                val e = exceptions[r.id]?.firstOrNull { it.recurrenceDate == o.recurrenceDate }
                // An exception's reminders array replaces the record's, even when it is empty.
                // With neither, the offset is 0, which fires at the start. Repeated offsets are
                // removed.
                val minutes = (e?.patch?.get("reminders") ?: r.data["reminders"])?.jsonArray?.map { it.jsonPrimitive.int }?.distinct() ?: listOf(0)
                yield(CalendarReminderSource(o.id, r.id, o.start, o.allDay, o.title, o.timeZone, minutes))
            }
        }
    }

    internal fun planner(household: Household, p: ReminderPreferences): (CalendarReminderSource) -> List<CalendarReminderPlan> {
        require(valid(p))
        val presentation = presentation(household)
        val fallback = household.timeZone
        val time = LocalTime.parse(p.allDayTime)
        // Each returned function has its own cache, so every all-day date resolves only once.
        val allDayStarts = HashMap<String, Instant>()

        return build@ { s ->
            if (!p.enabled || s.minutes.isEmpty()) return@build emptyList()
            val anchor = if (s.allDay) allDayStarts.getOrPut(s.start) {
                // All-day dates are anchored at allDayTime in the household zone.
                CalendarZones.resolve(LocalDate.parse(s.start).atTime(time), fallback).first
            } else Instant.parse(s.start)
            s.minutes.map { m ->
                val at = anchor.minusSeconds(m * 60L)
                val millis = at.toEpochMilli()
                // The id includes the fire time and the offset, so two offsets on one occurrence
                // give separate plans. A silent preference always wins; otherwise quiet hours are
                // checked in the household zone.
                CalendarReminderPlan("cal:${household.id}:${s.id}:$millis:$m", household.id, s.seriesId, s.id, millis, anchor.toString(), s.title, if (s.allDay) fallback else s.timeZone, if (p.sound == "silent") "silent" else if (quiet(at, fallback, p)) "silent" else "default", quietTimeZone = fallback, locale = presentation.locale, twelve = presentation.twelve)
            }
        }
    }
}
