/*
 * Checks that CalendarLocalization fills message templates, falls back to source text and codes,
 * and has a label for every task status reached through CalendarTaskPolicy actions.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarLocalizationTest {
    @Test
    fun templateIsFilledAndAMissingMessageFallsBackToItsSource() {
        assertTrue(CalendarLocalization.hasMessage("Event {0}: {1}"))
        assertEquals("Event 2: Swim", CalendarLocalization.text("Event {0}: {1}", listOf(2, "Swim"), "en"))
        // An unknown template is still filled from its own text. The German locale formats 1234.5
        // with a dot for thousands and a comma for decimals, and the placeholder with no argument
        // becomes empty.
        assertEquals("No such text 1.234,5 of ", CalendarLocalization.text("No such text {0} of {1}", listOf(1234.5), "de-DE"))
        assertEquals("unknown-code", CalendarLocalization.label("recordKind", "unknown-code"))
    }

    @Test
    fun theMealSlotsAndTheStatusesTaskActionsLeadToHaveLabels() {
        calendarMealSlots.forEach { assertTrue(it, CalendarLocalization.hasLabel("mealSlot", it)) }
        var task = CalendarRecord("t", "h", "taskOccurrence", buildJsonObject { put("status", "open"); put("requiresApproval", true) }, 1, false, "")
        // The actions run one after another on the same approval-required task, so each assertion
        // sees the status produced by the previous steps, including undo and skip.
        listOf("complete", "reject", "complete", "approve", "undo", "skip").forEach { action ->
            task = CalendarTaskPolicy.project(task, buildJsonObject { put("action", action) })
            assertTrue(action, CalendarLocalization.hasLabel("taskAction", action) && CalendarLocalization.hasLabel("taskActivity", action))
            assertTrue(CalendarLocalization.hasLabel("taskStatus", task.data["status"]!!.jsonPrimitive.content))
        }
    }
}
