/*
 * Maps a zone name and an instant to a UTC offset in seconds, using a JSON table read lazily from
 * the classpath on first use and rejected unless its version matches. Each name indexes a rule
 * holding an initial offset, a flat array of transition-second and offset pairs, and a tail for
 * instants after the last transition. offset does the lookup, zone and local build on it, and
 * resolve inverts it to turn wall-clock time into an instant.
 */
package app.lorsaza.calendar.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

object CalendarZones {
    const val version = "2026f"
    private val data by lazy {
        val resource = javaClass.classLoader!!.getResourceAsStream("calendar-tzdata.json")!!
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = Json.parseToJsonElement(resource).jsonObject
        check(root["version"]!!.jsonPrimitive.content == version)
        val names = root["zones"]!!.jsonObject
            .mapValues { it.value.jsonPrimitive.int }
        ZoneData(names, root["rules"]!!.jsonArray.map { row ->
            val values = row.jsonArray
            Rule(
                values[0].jsonPrimitive.int,
                values[1].jsonArray.map { it.jsonPrimitive.long }.toLongArray(),
                values[2].jsonArray.map { it.jsonPrimitive.int }.toIntArray(),
            )
        })
    }
    private val zones get() = data.zones
    fun valid(name: String) = zones.containsKey(name)

    // Epoch second of the recurring transition described by r[block..block + 3] in the given year.
    private fun transition(year: Int, r: IntArray, block: Int, prior: Int): Long {
        val date = LocalDate.of(year, r[block], 1)
        // Finds the first r[block + 2] weekday of month r[block], with Sunday as 0, then adds
        // r[block + 1] - 1 weeks and steps back a week if that passes month end. For a month
        // starting on Wednesday, Sunday is day 5, and week 5 gives 33, which becomes 26.
        var day = Math.floorMod(r[block + 2] - date.dayOfWeek.value % 7, 7) + 1 + (r[block + 1] - 1) * 7
        if (day > date.lengthOfMonth()) day -= 7
        // Subtracting the offset in force before the transition turns the wall-clock second
        // r[block + 3] into an epoch second.
        return date.withDayOfMonth(day).atStartOfDay().toEpochSecond(ZoneOffset.UTC) + r[block + 3] - prior
    }

    fun offset(at: Instant, name: String): Int {
        val rule = data.rules[zones[name] ?: error("Choose a valid IANA time zone.")]
        val time = at.epochSecond
        var low = 0
        // The binary search runs over pairs and leaves low equal to the number of transitions at
        // or before time.
        var high = rule.times.size ushr 1
        while (low < high) {
            val middle = (low + high) ushr 1
            if (rule.times[middle * 2] <= time) low = middle + 1 else high = middle
        }
        if (rule.tail.isNotEmpty() && (rule.times.isEmpty() || time > rule.times[rule.times.size - 2])) {
            if (rule.tail.size == 1) return rule.tail[0]
            val year = at.atOffset(ZoneOffset.UTC).year
            var result = rule.tail[0]
            var latest = Long.MIN_VALUE
            // Scanning the neighbouring years catches transitions near a year boundary. Block 2
            // switches to tail[1] and block 6 back to tail[0], and the latest transition not after
            // time wins.
            for (current in year - 1..year + 1) for (block in listOf(2, 6)) {
                val prior = rule.tail[if (block == 2) 0 else 1]
                val instant = transition(current, rule.tail, block, prior)
                if (instant <= time && instant > latest) {
                    latest = instant
                    result = rule.tail[if (block == 2) 1 else 0]
                }
            }
            return result
        }
        return if (low == 0) rule.initial else rule.times[(low - 1) * 2 + 1].toInt()
    }
    fun zone(name: String, at: Instant = Instant.now()) =
        ZoneOffset.ofTotalSeconds(offset(at, name))

    fun local(at: Instant, name: String) = LocalDateTime.ofInstant(at, zone(name, at))

    /**
     * Probing two days on either side gathers the offsets near value. Each offset gives a
     * candidate instant, which is kept if it maps back to value. In an overlap with offsets 3600
     * and 7200, both are kept and fold picks one. In a gap none are kept, so the latest instant is
     * returned with the flag true.
     */
    fun resolve(value: LocalDateTime, name: String, fold: String = "earlier"): Pair<Instant, Boolean> {
        val guess = value.toInstant(ZoneOffset.UTC)
        val offsets = listOf(-172_800L, 0L, 172_800L).map { guess.plusSeconds(it) }
            .map { offset(it, name) }.toSet()
        val sorted = offsets.map { guess.minusSeconds(it.toLong()) }.sorted()
        val candidates = sorted.filter { local(it, name) == value }
        val chosen = when {
            candidates.isEmpty() -> sorted.last()
            fold == "later" -> candidates.last()
            else -> candidates.first()
        }
        return chosen to (local(chosen, name) != value)
    }

    fun dayStart(day: LocalDate, name: String) =
        resolve(day.atStartOfDay(), name).first

    private data class ZoneData(val zones: Map<String, Int>, val rules: List<Rule>)

    private data class Rule(val initial: Int, val times: LongArray, val tail: IntArray)
}
