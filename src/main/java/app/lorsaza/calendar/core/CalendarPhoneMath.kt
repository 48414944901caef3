/*
 * Filters calendar occurrences by member, calendar and free text, and turns quick-entry form
 * fields into a complete event JSON object. matches searches a stored record's data merged with an
 * optional unsaved patch. quickData parses dates and times, derives start and end, optionally
 * checks them, and fills the remaining fields with fixed defaults.
 */
package app.lorsaza.calendar.core

import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object CalendarPhoneMath {
    /**
     * Decomposes to NFD, drops combining marks, then lowercases with the root locale, so "Café"
     * and "CAFE" both become "cafe".
     */
    fun searchable(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase(Locale.ROOT)
    fun matches(event: Occurrence, record: CalendarRecord?, query: String, member: String, source: String, patch: JsonObject? = null): Boolean {
        // Patch keys override record keys; a null record or patch adds nothing.
        val data = (record?.data.orEmpty() + patch.orEmpty())
        // && binds tighter than ||, so an empty member or source string switches that filter off.
        if (member.isNotEmpty() && member !in event.memberIds || source.isNotEmpty() && source != event.calendarId) return false
        // Both sides pass through searchable, so matching ignores case and accents; a blank query
        // accepts every event that passed the filters.
        return query.isBlank() || searchable(listOf(event.title, data["description"]?.jsonPrimitive?.contentOrNull.orEmpty(), event.category.orEmpty(), data["category"]?.jsonPrimitive?.contentOrNull.orEmpty()).joinToString(" ")).contains(searchable(query.trim()))
    }
    /**
     * With validate false the checks are skipped, but malformed dates or times still throw while
     * parsing.
     */
    fun quickData(title: String, from: String, through: String, start: String, end: String, allDay: Boolean, zone: String, calendar: String, members: List<String>, validate: Boolean = true): JsonObject {
        if (validate) require(title.isNotBlank()) { "Enter a title." }
        val firstDay = LocalDate.parse(from); val lastDay = LocalDate.parse(through); if (validate) require(!lastDay.isBefore(firstDay)) { "End date must be on or after start date." }
        // All-day events end on the day after the last day (exclusive end).
        val startValue = if (allDay) firstDay.toString() else firstDay.atTime(LocalTime.parse(start)).toString(); val endValue = if (allDay) lastDay.plusDays(1).toString() else lastDay.atTime(LocalTime.parse(end)).toString()
        // All-day values are ISO dates, so string order matches date order; timed values compare
        // as LocalDateTime, so one day from 10:00 to 09:00 fails.
        if (validate) require(if (allDay) endValue > startValue else LocalDateTime.parse(endValue) > LocalDateTime.parse(startValue)) { "End must be after start." }
        return buildJsonObject {
            put("title", title.trim()); put("start", startValue); put("end", endValue); put("allDay", allDay); put("timeZone", zone); put("calendarId", calendar); put("visibility", "household")
            putJsonArray("memberIds") { members.forEach { add(it) } }; put("color", "#265BFF"); put("description", ""); put("category", ""); put("gapPolicy", "shift_forward"); put("startFold", "earlier"); put("endFold", "earlier"); putJsonArray("excludedDates") { }
            putJsonArray("reminders") { add(0) }; putJsonObject("repeat") { put("frequency", "none"); put("interval", 1); putJsonArray("weekdays") { } }
        }.also { if (validate) CalendarTimeEngine.validate(it) }
    }
}
