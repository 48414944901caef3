/*
 * Turns an event stored as JSON (local start/end, zone, all-day flag, a repeat rule, excluded
 * dates) into checked rules, concrete instants and per-day occurrences. validate gates every
 * public entry point. dates walks candidate days one at a time and keeps those that matches and
 * monthMatches accept. materialize turns one series day into a standalone, non-repeating event.
 * expandAdd overlays any exception patch, clips the result to the view range and emits an
 * Occurrence. Zone arithmetic is delegated to CalendarZones.
 */
package app.lorsaza.calendar.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object CalendarTimeEngine {
    /**
     * Missing keys and values of the wrong type fall back silently: text to the given default,
     * number to the default, and flag to false.
     */
    internal fun JsonObject.text(key: String, fallback: String = ""): String = this[key]?.jsonPrimitive?.contentOrNull ?: fallback
    internal fun JsonObject.number(key: String, fallback: Int = 0): Int = this[key]?.jsonPrimitive?.intOrNull ?: fallback
    internal fun JsonObject.flag(key: String): Boolean = this[key]?.jsonPrimitive?.booleanOrNull ?: false
    /**
     * Unlike the scalar readers, a present array with a non-integer or non-primitive element
     * throws rather than falling back.
     */
    private fun JsonObject.ints(key: String): List<Int> = this[key]?.jsonArray?.map { it.jsonPrimitive.int } ?: emptyList()
    private fun JsonObject.strings(key: String): List<String> = this[key]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
    /**
     * An absent repeat object becomes an empty one, so every rule lookup falls back to its
     * defaults, such as frequency "none" and interval 1.
     */
    internal fun repeat(data: JsonObject): JsonObject = data["repeat"]?.jsonObject ?: buildJsonObject { }
    internal fun day(value: String): LocalDate = LocalDate.parse(value)
    private fun local(value: String): LocalDateTime {
        // Only minute or second precision with no offset or zone suffix passes, so a value like
        // "2020-01-01T10:00Z" is rejected before parsing.
        require(value.matches(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}(:[0-9]{2})?$"))) { "Choose a local date and time." }
        return LocalDateTime.parse(value)
    }
    data class Resolved(val instant: Instant, val shifted: Boolean)
    /**
     * Both parts come straight from CalendarZones.resolve; fold is passed through unchanged.
     */
    fun resolve(value: String, zone: String, fold: String = "earlier"): Resolved {
        val resolved = CalendarZones.resolve(local(value), zone, fold)
        return Resolved(resolved.first, resolved.second)
    }

    fun instants(data: JsonObject): Pair<Instant, Instant> {
        val start = resolve(data.text("start"), data.text("timeZone"), data.text("startFold", "earlier"))
        val rawEnd = resolve(data.text("end"), data.text("timeZone"), data.text("endFold", "earlier"))
        val shiftSeconds = Duration.between(local(data.text("start")), local(data.text("end"))).seconds
        // When the start was shifted but the end was not moved past it, the end is rebuilt as the
        // shifted start plus the wall-clock length. For example, a 30-minute local span whose end
        // resolves no later than the shifted start ends 1800 seconds after that start.
        val end = if (start.shifted && shiftSeconds > 0 && rawEnd.instant <= start.instant) start.instant.plusSeconds(shiftSeconds) else rawEnd.instant
        return start.instant to end
    }

    /**
     * Days before the series' first day never match. Otherwise the interval is applied in days,
     * weeks, months or years counted from first.
     */
    internal fun matches(date: LocalDate, first: LocalDate, r: JsonObject): Boolean {
        if (date < first) return false
        val delta = ChronoUnit.DAYS.between(first, date)
        val interval = r.number("interval", 1)
        return when (r.text("frequency", "none")) {
            "none" -> date == first
            "daily" -> delta % interval == 0L
            "weekly" -> {
                val weekStart = r.number("weekStart", 1)
                // Week numbers count weekStart boundaries crossed since first. With first on a
                // Wednesday (3) and weekStart 1, the offset is 2, so the following Monday (delta
                // 5) gives (5+2)/7 = 1, the second week.
                val weekOffset = (delta + ((first.dayOfWeek.value - weekStart + 7) % 7)) / 7
                // With no weekdays listed, only first's own weekday matches.
                weekOffset % interval == 0L && (r.ints("weekdays").ifEmpty { listOf(first.dayOfWeek.value) }).contains(date.dayOfWeek.value)
            }
            "monthly" -> ((date.year - first.year) * 12 + date.monthValue - first.monthValue) % interval == 0 && monthMatches(date, first, r)
            "yearly" -> (date.year - first.year) % interval == 0 && (r.ints("months").ifEmpty { listOf(first.monthValue) }).contains(date.monthValue) && monthMatches(date, first, r)
            else -> error("Unsupported recurrence frequency.")
        }
    }

    /**
     * An ordinalWeekday rule takes precedence; otherwise monthDays, defaulting to first's day of
     * month, are checked.
     */
    private fun monthMatches(date: LocalDate, first: LocalDate, r: JsonObject): Boolean {
        r["ordinalWeekday"]?.jsonObject?.let { value ->
            val ordinal = value.number("ordinal")
            // Positive ordinals count 7-day blocks from the 1st (days 1–7 → 1); negative ones
            // count from the month end. In a 31-day month, day 25 gives -1 and day 24 gives -2.
            val key = if (ordinal > 0) (date.dayOfMonth - 1) / 7 + 1 else -((date.lengthOfMonth() - date.dayOfMonth) / 7 + 1)
            return date.dayOfWeek.value == value.number("weekday") && key == ordinal
        }
        val days = r.ints("monthDays").ifEmpty { listOf(first.dayOfMonth) }
        // Negative days count back from the month's end, so -1 is the last day. A positive day
        // beyond the month's length matches nothing in that month.
        return days.any { (if (it > 0) it else date.lengthOfMonth() + it + 1) == date.dayOfMonth }
    }

    /**
     * Since date and first are the same day, delta is 0 and only the weekday, month and month-day
     * constraints decide.
     */
    fun ruleMatchesStart(date: String, rule: JsonObject): Boolean = matches(day(date), day(date), rule)

    /**
     * Throws IllegalArgumentException on the first failed rule; nothing is returned or changed.
     */
    fun validate(data: JsonObject) {
        val reminders = data.ints("reminders")
        require(reminders.size <= 5 && reminders.distinct().size == reminders.size && reminders.all { it in 0..40320 }) { "Choose up to five distinct reminders between 0 and 40320 minutes." }
        // Only the date part is read here, so all-day and timed values share these checks.
        val start = day(data.text("start").take(10)); val end = day(data.text("end").take(10))
        require(start.year > 0 && end.year > 0)
        // The result is discarded, so the call serves only for any failure it raises.
        CalendarZones.zone(data.text("timeZone"))
        require(!data.text("timeZone").startsWith('+') && !data.text("timeZone").startsWith('-'))
        // 36600 days is the 100-year limit named in the message.
        require(ChronoUnit.DAYS.between(start, end) <= 36600) { "An event may span at most 100 years." }
        val repeat = repeat(data); val frequency = repeat.text("frequency", "none")
        require(frequency in listOf("none", "daily", "weekly", "monthly", "yearly"))
        require(repeat.number("interval", 1) in 1..99)
        // All-day events need bare dates with end strictly after start. Timed events need the
        // resolved end after the start, and repeating ones also need a positive local duration,
        // since each occurrence reuses the wall times.
        if (data.flag("allDay")) require(data.text("start").length == 10 && data.text("end").length == 10 && end > start) else { val (s, e) = instants(data); require(e > s) { "The end must be after the start." }; if (frequency != "none") require(local(data.text("end")) > local(data.text("start"))) { "Repeating events require a positive wall-time duration." } }
        val count = repeat["count"]?.jsonPrimitive?.intOrNull
        val until = repeat["until"]?.jsonPrimitive?.contentOrNull
        require(count == null || count in 1..10_000)
        // count and until are mutually exclusive ways to end a series.
        require(count == null || until == null)
        require(until == null || day(until) >= start)
        val weekdays = repeat.ints("weekdays")
        require(weekdays.distinct().size == weekdays.size && weekdays.all { it in 1..7 })
        require(weekdays.isEmpty() || frequency == "weekly")
        require(repeat.number("weekStart", 1) in 1..7)
        val monthDays = repeat.ints("monthDays")
        val months = repeat.ints("months")
        val ordinal = repeat["ordinalWeekday"]?.jsonObject
        require(monthDays.distinct().size == monthDays.size && monthDays.all { it != 0 && it >= -31 && it <= 31 })
        require(months.distinct().size == months.size && months.all { it in 1..12 })
        require(months.isEmpty() || frequency == "yearly")
        // Each selector is tied to its frequency, and monthDays and ordinalWeekday cannot be
        // combined.
        require((monthDays.isEmpty() && ordinal == null) || frequency in listOf("monthly", "yearly"))
        require(!(monthDays.isNotEmpty() && ordinal != null))
        ordinal?.let { require(it.number("weekday") in 1..7 && it.number("ordinal") != 0 && it.number("ordinal") in -5..5) }
        // The first day is itself occurrence 1, so it must satisfy the rule.
        if (frequency != "none") require(matches(start, start, repeat)) { "The first date must match the recurrence rule." }
        require(data.text("gapPolicy", "shift_forward") in listOf("shift_forward", "skip"))
        require(data.text("startFold", "earlier") in listOf("earlier", "later") && data.text("endFold", "earlier") in listOf("earlier", "later"))
        // Under the skip policy, a first start that resolves as shifted is rejected outright
        // rather than being skipped.
        if (!data.flag("allDay") && data.text("gapPolicy", "shift_forward") == "skip") require(!resolve(data.text("start"), data.text("timeZone"), data.text("startFold", "earlier")).shifted)
    }

    /**
     * Yields each occurrence day with a running 1-based number, stopping at through, until or
     * count, whichever comes first.
     */
    private fun dates(data: JsonObject, through: LocalDate, after: LocalDate? = null): Sequence<Pair<LocalDate, Int>> = sequence {
        val first = day(data.text("start").take(10)); val r = repeat(data); val count = r["count"]?.jsonPrimitive?.intOrNull; val until = r["until"]?.jsonPrimitive?.contentOrNull?.let(::day)
        val frequency = r.text("frequency", "none"); val interval = r.number("interval", 1)
        // Jumping ahead to after is allowed only without a count; with a count, every earlier day
        // must be counted. After a jump, numbering starts again from the jump point.
        var probe = if (count == null && after != null && after > first && frequency != "none") after else first; var produced = 0
        while (!probe.isAfter(through) && (until == null || !probe.isAfter(until)) && (count == null || produced < count)) {
            if (matches(probe, first, r)) {
                var skipped = false
                // The candidate's local start is the probe day plus the original time part; a
                // shifted result is dropped without using up a count slot.
                if (!data.flag("allDay") && data.text("gapPolicy", "shift_forward") == "skip") skipped = resolve(probe.toString() + data.text("start").substring(10), data.text("timeZone"), data.text("startFold", "earlier")).shifted
                if (!skipped) { produced++; yield(probe to produced) }
            }
            // A non-repeating series examines only its first day.
            probe = probe.plusDays(1); if (frequency == "none") break
        }
    }
    /**
     * The map is lazy, so the limit check fails only once a 10,001st occurrence is actually
     * reached.
     */
    fun recurrenceDates(data: JsonObject, through: String): List<Pair<String, Int>> { validate(data); return dates(data, day(through)).map { require(it.second <= 10_000) { "This task exceeds 10,000 occurrences. Start a new series." }; it.first.toString() to it.second }.toList() }
    /**
     * Excluded dates are not consulted, so an excluded day still has an ordinal.
     */
    fun ordinal(data: JsonObject, key: String): Int { validate(data); return dates(data, day(key)).firstOrNull { it.first == day(key) }?.second ?: error("This date is not an occurrence of the series.") }
    /**
     * Shifts start and end by the same number of days, keeping wall times. A series starting on
     * the 3rd, materialized for the 10th, moves both by 7 days and loses its repeat rule and
     * exclusions.
     */
    fun materialize(data: JsonObject, key: String): JsonObject { val offset = ChronoUnit.DAYS.between(day(data.text("start").take(10)), day(key)); val start = if (data.flag("allDay")) key else local(data.text("start")).plusDays(offset).toString(); val end = if (data.flag("allDay")) day(data.text("end")).plusDays(offset).toString() else local(data.text("end")).plusDays(offset).toString(); return JsonObject(data + mapOf("start" to JsonPrimitive(start), "end" to JsonPrimitive(end), "repeat" to buildJsonObject { put("frequency", "none"); put("interval", 1); putJsonArray("weekdays") {} }, "excludedDates" to JsonArray(emptyList()))) }
    /**
     * When the input keeps the base count, it becomes the remaining count: count 10 split at
     * ordinal 4 gives 7. The earlier part, if any, ends the day before key and keeps only earlier
     * exclusions. Splitting at ordinal 1 returns no previous part.
     */
    fun split(base: JsonObject, key: String, input: JsonObject, preserveCount: Boolean = true): Triple<JsonObject?, JsonObject, Int> { validate(base); validate(input); val ordinal = ordinal(base, key); val baseRepeat = repeat(base); val inputRepeat = repeat(input).toMutableMap(); val count = baseRepeat["count"]?.jsonPrimitive?.intOrNull; if (preserveCount && count != null && inputRepeat["count"]?.jsonPrimitive?.intOrNull == count && repeat(input).text("frequency", "none") != "none") inputRepeat["count"] = JsonPrimitive(count - ordinal + 1); val futureExceptions = JsonArray(input.strings("excludedDates").filter { it >= key }.map(::JsonPrimitive)); val newSegment = JsonObject(input + mapOf("repeat" to JsonObject(inputRepeat), "excludedDates" to futureExceptions)); val previous = if (ordinal > 1) { val oldRepeat = baseRepeat.toMutableMap(); oldRepeat.remove("count"); oldRepeat["until"] = JsonPrimitive(day(key).minusDays(1).toString()); JsonObject(base + mapOf("repeat" to JsonObject(oldRepeat), "excludedDates" to JsonArray(base.strings("excludedDates").filter { it < key }.map(::JsonPrimitive)))) } else null; previous?.let { validate(it) }; validate(newSegment); return Triple(previous, newSegment, ordinal) }

    /**
     * Returns occurrences overlapping the inclusive day range [from, to] in viewZone, sorted by
     * start and then id.
     */
    fun expand(record: CalendarRecord, from: String, to: String, viewZone: String, exceptions: List<EventException> = emptyList()): List<Occurrence> {
        val data = record.data; validate(data); val fromDay = day(from); val toDay = day(to); require(ChronoUnit.DAYS.between(fromDay, toDay) in 0..399)
        val fromInstant = CalendarZones.dayStart(fromDay, viewZone); val throughInstant = CalendarZones.dayStart(toDay.plusDays(1), viewZone); val first = day(data.text("start").take(10))
        val exceptionMap = exceptions.associateBy { it.recurrenceDate }; val seen = linkedSetOf<String>(); val result = mutableListOf<Occurrence>()
        // A single event is added at most once under its first day, and the `let` returns the list
        // without sorting.
        if (repeat(data).text("frequency", "none") == "none") return expandAdd(exceptionMap, data, first, record, toDay, from, throughInstant, fromInstant, viewZone, result, viewZone, first.toString()).let { result }
        // Start early enough to catch occurrences that began before the range but still overlap it.
        val durationDays = maxOf(ChronoUnit.DAYS.between(first, day(data.text("end").take(10))), 0L)
        // The margin of the event's day span plus two days on each side catches occurrences that
        // start outside the range but overlap it once zones are applied.
        val probeStart = fromDay.minusDays(durationDays + 2)
        val probeEnd = toDay.plusDays(2)
        dates(data, probeEnd, probeStart).forEach { (date, _) ->
            val key = date.toString(); seen += key
            // Days before probeStart, which a counted series still walks, are kept only when an
            // exception may have moved them into view.
            if (!date.isBefore(probeStart) || key in exceptionMap) expandAdd(exceptionMap, data, first, record, toDay, from, throughInstant, fromInstant, viewZone, result, viewZone, key)
            require(result.size <= 5_000)
        }
        // Exceptions on days the walk never reached are checked with ordinal, which throws when
        // the day is not an occurrence, and then added.
        exceptionMap.forEach { (key, exception) -> if (key !in seen && !exception.cancelled) { ordinal(data, key); expandAdd(exceptionMap, data, first, record, toDay, from, throughInstant, fromInstant, viewZone, result, viewZone, key) } }
        return result.sortedWith(compareBy<Occurrence>{ it.start }.thenBy { it.id })
    }

    /**
     * from and through are day-string and instant bounds of the view; fromInstant is the instant form of
     * from. expectedZone fixes the reported local date.
     */
    private fun expandAdd(exceptionMap: Map<String, EventException>, base: JsonObject, first: LocalDate, record: CalendarRecord, toDay: LocalDate, from: String, through: Instant, fromInstant: Instant, viewZone: String, result: MutableList<Occurrence>, expectedZone: String, key: String) {
        val exception = exceptionMap[key]
        if (exception?.cancelled == true) return
        if (key in base.strings("excludedDates")) return
        val patch = exception?.patch ?: buildJsonObject { }
        // Patch keys override the materialized values, and the merged result is fully validated
        // again.
        val data = JsonObject(materialize(base, key) + patch)
        validate(data)
        val allDay = data.flag("allDay"); val instants = if (!allDay) instants(data) else null
        // Stored start and end instants are reused only for the unmodified first occurrence.
        val startInfo = if (exception == null && key == first.toString()) record.eventInfo else null
        val start = if (allDay) data.text("start") else startInfo?.startAt?.let { Instant.parse(it).toString() } ?: instants!!.first.toString()
        val end = if (allDay) data.text("end") else startInfo?.endAt?.let { Instant.parse(it).toString() } ?: instants!!.second.toString()
        // All-day events compare ISO date strings lexically; timed events test half-open instant
        // overlap.
        if (allDay) { if (start >= toDay.plusDays(1).toString() || end <= from) return } else if (Instant.parse(start) >= through || Instant.parse(end) <= fromInstant) return
        val internalExternal = record.eventInfo
        val externalFrom = internalExternal?.externalFrom
        val externalThrough = internalExternal?.externalThrough
        // When both external bounds are set, occurrences are further clipped to them, with
        // externalThrough acting as an exclusive limit and day starts taken in externalZone.
        if (externalFrom != null && externalThrough != null) {
            val externalZone = internalExternal?.externalTimeZone ?: viewZone
            val externalFirst = day(externalFrom); val externalLimit = day(externalThrough)
            if (allDay) {
                if (start >= externalLimit.toString() || end <= externalFirst.toString()) return
            } else {
                if (Instant.parse(start) >= CalendarZones.dayStart(externalLimit, externalZone) || Instant.parse(end) <= CalendarZones.dayStart(externalFirst, externalZone)) return
            }
        }
        // The id combines the record id and the series day. Visibility and calendarId come from
        // the base, so patches cannot change them, and the last flag marks patched occurrences.
        result += Occurrence("${record.id}:$key", record.id, data.text("title"), start, end, if (allDay) start else CalendarZones.local(Instant.parse(start), expectedZone).toLocalDate().toString(), allDay, data.text("timeZone"), data.strings("memberIds"), data.text("color", "#265BFF"), record.revision, key, base["calendarId"]?.jsonPrimitive?.contentOrNull, data.text("category"), base.text("visibility", "household"), record.eventInfo?.editable ?: true, exception != null)
    }
    /**
     * Formats the instant as a 24-hour wall time in zone.
     */
    fun clock(instant: String, zone: String): String = CalendarZones.local(Instant.parse(instant), zone).format(DateTimeFormatter.ofPattern("HH:mm"))
}
