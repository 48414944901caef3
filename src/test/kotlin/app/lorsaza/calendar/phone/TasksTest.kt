package app.lorsaza.calendar.phone

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import app.lorsaza.calendar.core.CalendarTaskPolicy
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The phone's chores and rewards (P15-P17) from its start activity, against the backend stand-in. */
@RunWith(app.lorsaza.calendar.stubs.CalendarHostRunner::class)
class TasksTest {
    private val backend = CalendarBackendStandIn()
    private val email = "ana@example.com"
    private val account = backend.state.seedHousehold(email, householdName = "Rivera")
    private val mia = backend.state.seedMember(account.householdId, "Mia")
    private val today = LocalDate.now(ZoneId.of("Europe/Berlin")).toString()

    @get:Rule(order = 0) val server = object : ExternalResource() {
        override fun before() {
            backend.start()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.phone.androidx-startup")
        }
        override fun after() = backend.close()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun p15TicksAChoreDoneAndCompletesOneInItsDetails() {
        seedChore("Feed the cat", 3)
        seedChore("Tidy room", 5, "Bed", "Toys")
        open("tasks")
        waitFor("Feed the cat")
        rule.onNode(hasContentDescription("Complete task Feed the cat")).performClick()
        waitUntil { backend.state.balance(account.householdId, mia.id) == 3L }

        rule.onNode(hasContentDescription("Task details Tidy room")).performScrollTo().performClick()
        rule.onNode(hasContentDescription("Step Bed")).performClick()
        waitFor("1 / 2 steps")
        rule.onNode(hasContentDescription("Step Toys")).performClick()
        waitFor("2 / 2 steps")
        waitFor("Complete").performClick()
        waitUntil { backend.state.balance(account.householdId, mia.id) == 8L }
        // The activity history reads from the stand-in once the change is confirmed.
        waitFor("Ana · ", substring = true)
    }

    @Test
    fun p16CreatesAChoreFromAStarterTemplate() {
        open("tasks")
        waitFor("Templates").performClick()
        waitFor("Take out the trash")
        rule.onAllNodes(hasText("Use"))[2].performScrollTo().performClick()
        rule.onAllNodes(hasText("Save")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitUntil { backend.state.records(account.householdId).any { it.kind == "task" && it.data["title"] == JsonPrimitive("Take out the trash") } }
        waitUntil { backend.state.records(account.householdId).count { it.kind == "taskOccurrence" } > 10 }
    }

    @Test
    fun p17RequestsARewardWithTheStarsShown() {
        backend.state.seedRecord(account.householdId, "reward", buildJsonObject { put("title", "Movie night"); put("description", ""); put("cost", 10) }, UUID.randomUUID().toString())
        open("rewards")
        waitFor("Mia")
        waitFor("Movie night")
        rule.onNodeWithText("Request reward").performClick()
        waitUntil { backend.state.records(account.householdId).any { it.kind == "rewardRedemption" } }
        val request = backend.state.records(account.householdId).single { it.kind == "rewardRedemption" }
        assertEquals(JsonPrimitive("requested"), request.data["status"])
        waitFor("Ana · Movie night", substring = true)
    }

    // A daily chore for Mia with its dated task for today, as the backend materialises it.
    private fun seedChore(title: String, points: Int, vararg steps: String) {
        val id = UUID.randomUUID().toString()
        val data = JsonObject(CalendarTaskPolicy.definition(title, today) + mapOf(
            "memberIds" to JsonArray(listOf(JsonPrimitive(mia.id))), "points" to JsonPrimitive(points),
            "steps" to JsonArray(steps.map { buildJsonObject { put("id", UUID.randomUUID().toString()); put("title", it); put("done", false) } }),
        ))
        val task = backend.state.seedRecord(account.householdId, "task", data, id)
        val occurrence = CalendarTaskPolicy.occurrence(task, today, 1, backend.state.members(account.householdId))
        backend.state.seedRecord(account.householdId, "taskOccurrence", occurrence.data, occurrence.id)
    }

    // The app's work continues through messages on the main looper; run them while waiting.
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun open(tile: String) {
        backend.state.seedDevice(account.householdId, "Kitchen")
        waitFor("Send code")
        rule.onNode(hasSetTextAction()).performTextInput(email)
        rule.onNodeWithText("Send code").performClick()
        waitFor("Sign in").performClick()
        waitFor("Kitchen")
        rule.onNodeWithTag("calendar.device.module.$tile").performScrollTo().performClick()
    }

    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(text, substring))[0]
    }
}
