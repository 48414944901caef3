/*
 * Tests the sync and time engines on weekly and monthly events. It covers applying a snapshot page
 * to an empty replica and caching occurrences in the household's zone. It also covers expanding a
 * series with exceptions, validating a rule, and reading offsets from the zone table.
 */
package app.lorsaza.calendar.core

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CalendarSyncEngineTest {
    private val household = Household("h1", "Home", "Europe/Berlin", "en-GB", 1, "owner", 1)

    private fun event(id: String, start: String, end: String, repeat: JsonObject) = CalendarRecord(
        id, "h1", "event",
        buildJsonObject {
            put("title", id); put("start", start); put("end", end); put("timeZone", "Europe/Berlin")
            put("repeat", repeat)
        },
        3, false, "2026-01-01T00:00:00Z",
    )

    /**
     * The start falls on a Monday and weekdays holds 1, so the series repeats every Monday at
     * 17:00.
     */
    private val weekly = event("swim", "2026-03-02T17:00", "2026-03-02T18:00", buildJsonObject {
        put("frequency", "weekly"); putJsonArray("weekdays") { add(JsonPrimitive(1)) }
    })

    @Test
    fun resetPageOnEmptyReplicaIsExpandedInTheHouseholdZone() {
        val snapshot = Snapshot(household, emptyList(), listOf(weekly), emptyMap(), emptyList(), 7)
        // The page carries a full snapshot, so its cursor and each record's version (3 for swim)
        // become the replica's.
        val page = SyncPage(
            "h1", "e1", 1, 7, "2026-03-01T00:00:00Z", emptyList(), null, "c7", false, true, "initial",
            snapshot = snapshot, revision = 7,
        )
        val applied = CalendarSyncEngine.apply(CalendarSyncEngine.empty("h1"), page)
        assertEquals("c7", applied.cursor)
        assertEquals(3L, applied.recordVersions["swim"])
        // The cache window runs from seven days before the given instant to ninety days after it.
        val cached = CalendarSyncEngine.cache(applied, Instant.parse("2026-03-10T12:00:00Z"))
        assertEquals("2026-03-03", cached.windowFrom)
        assertEquals("2026-06-08", cached.windowThrough)
        // Mondays 17:00 Berlin: UTC+1 before the change on 29 March, UTC+2 after it.
        assertEquals("2026-03-09T16:00:00Z", cached.occurrences.first().start)
        assertEquals("2026-03-30T15:00:00Z", cached.occurrences.first { it.localDate == "2026-03-30" }.start)
        // A page for another household is refused rather than merged.
        assertThrows(IllegalArgumentException::class.java) { CalendarSyncEngine.apply(cached, page.copy(householdId = "h2")) }
    }

    @Test
    fun weeklySeriesHonoursACancelledAndAMovedException() {
        val exceptions = listOf(
            EventException("swim", "2026-03-09", true, JsonObject(emptyMap()), 1),
            EventException("swim", "2026-03-16", false, buildJsonObject { put("title", "Gala") }, 1),
        )
        // The cancelled exception drops its Monday. The other keeps its date but takes its title
        // from its data, so of the three Mondays in range only two remain.
        val list = CalendarTimeEngine.expand(weekly, "2026-03-01", "2026-03-22", "Europe/Berlin", exceptions)
        assertEquals(listOf("2026-03-02", "2026-03-16"), list.map { it.localDate })
        assertEquals("Gala", list[1].title)
    }

    @Test
    fun monthlySeriesByOrdinalWeekdayAndItsRuleChecks() {
        val lastFriday = event("club", "2026-01-30T19:00", "2026-01-30T21:00", buildJsonObject {
            put("frequency", "monthly"); put("count", 3)
            putJsonObject("ordinalWeekday") { put("ordinal", -1); put("weekday", 5) }
        })
        // Ordinal -1 with weekday 5 means the last Friday. count 3 ends the series after three
        // dates even though the range spans six months.
        val list = CalendarTimeEngine.expand(lastFriday, "2026-01-01", "2026-06-30", "Europe/Berlin")
        assertEquals(listOf("2026-01-30", "2026-02-27", "2026-03-27"), list.map { it.localDate })
        val wrongStart = lastFriday.data + ("start" to JsonPrimitive("2026-01-29T19:00")) + ("end" to JsonPrimitive("2026-01-29T21:00"))
        // validate refuses a start that is not itself a last Friday, here the Thursday before.
        assertThrows(IllegalArgumentException::class.java) { CalendarTimeEngine.validate(JsonObject(wrongStart)) }
    }

    @Test
    fun shippedZoneTableGivesOffsetsOnBothSidesOfADstChange() {
        // Berlin switches at 01:00 UTC, so one second earlier still gives 3600 s and the switch
        // instant gives 7200 s.
        assertEquals(3600, CalendarZones.offset(Instant.parse("2026-03-29T00:59:59Z"), "Europe/Berlin"))
        assertEquals(7200, CalendarZones.offset(Instant.parse("2026-03-29T01:00:00Z"), "Europe/Berlin"))
        assertEquals(-14400, CalendarZones.offset(Instant.parse("2030-07-01T00:00:00Z"), "America/New_York"))
        assertEquals(0, CalendarZones.offset(Instant.parse("2026-07-01T00:00:00Z"), "UTC"))
        // An unknown zone id throws IllegalStateException instead of returning an offset.
        assertThrows(IllegalStateException::class.java) { CalendarZones.offset(Instant.EPOCH, "Mars/Base") }
    }
}
