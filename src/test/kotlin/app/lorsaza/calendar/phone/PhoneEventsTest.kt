package app.lorsaza.calendar.phone

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.app.DatePickerDialog
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import android.content.DialogInterface
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.robolectric.shadows.ShadowDialog
import androidx.startup.InitializationProvider
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.lorsaza.calendar.stubs.CalendarHostRunner

/** The phone's event jobs P6, P7 and P9 from its start activity, against the backend stand-in. */
@RunWith(CalendarHostRunner::class)
class PhoneEventsTest {
    private val backend = CalendarBackendStandIn()
    private val email = "ana@example.com"
    private val account = backend.state.seedHousehold(email, householdName = "Rivera")
    private val today = LocalDate.now(ZoneId.of("Europe/Berlin"))

    @get:Rule(order = 0) val server = object : ExternalResource() {
        override fun before() {
            backend.start()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.phone.androidx-startup")
        }
        override fun after() = backend.close()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun p6QuickEventDraftSurvivesARestartAndSaves() {
        signIn()
        waitFor("New event").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Book club")
        until { rule.activity.model.replica?.drafts?.any { it.data["title"]?.jsonPrimitive?.content == "Book club" } == true }
        // A new model, as after the process ends: the draft comes back from the device's cache.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        waitFor("Resume").performScrollTo().performClick()
        waitFor("Save").performClick()
        until { backend.state.records(account.householdId).any { it.data["title"]?.jsonPrimitive?.content == "Book club" } }
        waitFor("Book club")
        val saved = backend.state.records(account.householdId).single { it.kind == "event" }
        assertEquals("${today}T09:00", saved.data["start"]!!.jsonPrimitive.content)
        until { rule.activity.model.replica?.let { it.drafts.isEmpty() && it.outbox.isEmpty() } == true }
    }

    @Test
    fun p7EditsAWeeklySeriesMovesOneOccurrenceAndDeletesTheSeries() {
        val weekly = backend.state.seedRecord(account.householdId, "event", buildJsonObject {
            put("title", "Swim"); put("start", "${today}T17:00"); put("end", "${today}T18:00"); put("timeZone", "Europe/Berlin"); put("allDay", false)
            putJsonArray("memberIds") { }; putJsonArray("excludedDates") { }
            putJsonObject("repeat") { put("frequency", "weekly"); put("interval", 1); putJsonArray("weekdays") { add(today.dayOfWeek.value) } }
        })
        signIn()
        // The whole series gets a new title.
        open("Swim", 0)
        rule.onNodeWithText("All events").performClick()
        rule.onNode(hasSetTextAction() and hasText("Swim")).performTextReplacement("Swim club")
        rule.onNodeWithText("Save").performClick()
        until { backend.state.records(account.householdId).single().data["title"]?.jsonPrimitive?.content == "Swim club" }
        // Next week's swim moves one day later; the series stays as it was.
        val next = today.plusWeeks(1)
        open("Swim club", 1)
        rule.onNodeWithContentDescription("Start date").performScrollTo().performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(next.plusDays(1).year, next.plusDays(1).monthValue - 1, next.plusDays(1).dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.onNodeWithText("Save").performClick()
        until { backend.state.exceptions(weekly.id).any { it.recurrenceDate == next.toString() && it.patch["start"]?.jsonPrimitive?.content == "${next.plusDays(1)}T17:00" } }
        assertEquals("${today}T17:00", backend.state.records(account.householdId).single().data["start"]!!.jsonPrimitive.content)
        // Then the whole series goes.
        open("Swim club", 0)
        rule.onNodeWithText("All events").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Confirm delete").performSemanticsAction(SemanticsActions.OnClick)
        until { backend.state.records(account.householdId).single().deleted }
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Swim club")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun p9AStaleEditBecomesAConflictThatIsReviewedAndRetried() {
        val piano = backend.state.seedEvent(account.householdId, "Piano", today.atTime(16, 0), today.atTime(17, 0))
        signIn()
        open("Piano", 0)
        // Meanwhile another device renames it.
        backend.state.seedRecord(account.householdId, "event", JsonObject(piano.data + ("title" to JsonPrimitive("Piano lesson"))), piano.id)
        rule.onNode(hasSetTextAction() and hasText("Piano")).performTextReplacement("Piano recital")
        rule.onNodeWithText("Save").performClick()
        until { backend.state.requests().any { it.startsWith("PATCH") && it.endsWith("-> 409") } }
        waitFor("Load latest version").performScrollTo().performClick()
        rule.onNodeWithText("Use mine").performScrollTo().performClick()
        rule.onNodeWithText("Retry reviewed changes").performScrollTo().performClick()
        until { backend.state.records(account.householdId).single().data["title"]?.jsonPrimitive?.content == "Piano recital" }
        until { rule.activity.model.replica?.outbox?.isEmpty() == true }
    }

    // The model's work resumes through messages on the main looper; run them while waiting.
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun open(title: String, index: Int) {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(title)).fetchSemanticsNodes().size > index }
        rule.onAllNodes(hasText(title))[index].performScrollTo().performClick()
        waitFor("Edit event")
    }

    private fun signIn() {
        waitFor("Send code")
        rule.onNode(hasSetTextAction()).performTextInput(email)
        rule.onNodeWithText("Send code").performClick()
        waitFor("Check your inbox")
        rule.onNodeWithText("Sign in").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Send code") or hasText("Sign in")).fetchSemanticsNodes().isEmpty() }
    }

    private fun waitFor(text: String): SemanticsNodeInteraction {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasText(text))
    }
}
