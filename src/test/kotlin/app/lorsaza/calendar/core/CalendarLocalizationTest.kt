package app.lorsaza.calendar.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarLocalizationTest {
    @Test
    fun templateIsFilledAndAMissingMessageFallsBackToItsSource() {
        assertTrue(CalendarLocalization.hasMessage("Event {0}: {1}"))
        assertEquals("Event 2: Swim", CalendarLocalization.text("Event {0}: {1}", listOf(2, "Swim"), "en"))
        assertEquals("No such text 1.234,5 of ", CalendarLocalization.text("No such text {0} of {1}", listOf(1234.5), "de-DE"))
        assertEquals("unknown-code", CalendarLocalization.label("recordKind", "unknown-code"))
    }
}
