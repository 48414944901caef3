/*
 * Checks that CalendarRequests percent-encodes each path part, leaves out absent query values,
 * marks user access and puts the body into JSON.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CalendarRequestsTest {
    @Test
    fun pathsEncodeEachPartAndDropAbsentQueryValues() {
        val request = CalendarRequests.occurrences("home 1*", "2026-01-01", "2026-02-01")
        // The space becomes %20 and the asterisk %2A, so the whole id stays inside one path
        // segment.
        assertEquals("households/home%201%2A/occurrences?from=2026-01-01&to=2026-02-01", request.path)
        assertEquals(CalendarAccess.USER, request.access)
        assertEquals("households/h/media/history", CalendarRequests.mediaHistory("h").path)
        assertEquals(JsonPrimitive("a@b.example"), CalendarRequests.sendCode(EmailBody("a@b.example")).body!!.jsonObject["email"])
    }

    @Test
    fun dotAndEmptyIdsAreRejectedBeforeARequestExists() {
        // A single or a double dot is refused because either one would change the path's meaning
        // once joined. An empty id is refused as well.
        assertThrows(IllegalArgumentException::class.java) { CalendarRequests.snapshot(".") }
        assertThrows(IllegalArgumentException::class.java) { CalendarRequests.snapshot("..") }
        assertThrows(IllegalArgumentException::class.java) { CalendarRequests.mediaHistory("h", "") }
    }
}
