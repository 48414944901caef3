package app.lorsaza.calendar.phone

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import app.lorsaza.calendar.core.CalendarTaskPolicy
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone's chores and rewards (P15-P17) from its start activity, against the backend stand-in. */
class TasksTest : PhoneStartTest() {
    private val account = backend.state.seedHousehold(email, householdName = "Rivera")
    /**
     * Mia is the only assignee of every chore seedChore makes, so her balance is the one the tests
     * read.
     */
    private val mia = backend.state.seedMember(account.householdId, "Mia")
    /**
     * An ISO date in the Europe/Berlin zone, used both as the chore's start and as its occurrence
     * date, so the seeded task is due today there.
     */
    private val today = LocalDate.now(ZoneId.of("Europe/Berlin")).toString()

    @Test
    fun p15TicksAChoreDoneAndCompletesOneInItsDetails() {
        // Points are chosen so balances add up distinctly: 3 after the first chore, then 3 + 5 = 8
        // after the two-step one.
        seedChore("Feed the cat", 3)
        seedChore("Tidy room", 5, "Bed", "Toys")
        open("tasks")
        waitFor("Feed the cat")
        rule.onNode(hasContentDescription("Complete task Feed the cat")).performClick()
        waitUntil { backend.state.balance(account.householdId, mia.id) == 3L }

        rule.onNode(hasContentDescription("Task details Tidy room")).performScrollTo().performClick()
        rule.onNode(hasContentDescription("Step Bed")).performClick()
        // The counter reads done over total: one of two steps ticked gives "1 / 2 steps".
        waitFor("1 / 2 steps")
        rule.onNode(hasContentDescription("Step Toys")).performClick()
        waitFor("2 / 2 steps")
        waitFor("Complete").performClick()
        waitUntil { backend.state.balance(account.householdId, mia.id) == 8L }
        // The activity history reads from the stand-in once the change is confirmed.
        waitFor("Ana · ", substring = true)
    }

    // On a wide window the details are a 460dp sheet at the end edge, not a form across the whole window.
    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun p15TaskDetailsOnAWideWindowAreASheetAtTheEndEdge() {
        seedChore("Tidy room", 5, "Bed")
        open("tasks")
        rule.onNode(hasContentDescription("Task details Tidy room")).performScrollTo().performClick()
        // Bounds are in dp from the root; on a 900dp window a 460dp sheet at the end edge starts
        // at 900 - 460 = 440dp, so a step inside it cannot lie further left.
        val step = rule.onNode(hasContentDescription("Step Bed")).getBoundsInRoot()
        assertTrue("${step.left}", step.left >= 440.dp)
    }

    @Test
    fun p15ApprovingASubmittedChoreNeedsTheParentGrant() {
        backend.state.seedParentPin(account.householdId, "2468")
        // With approval required, completing submits the occurrence instead of crediting points,
        // so the balance stays 0 until the approval.
        seedChore("Practice piano", 4, approval = true)
        open("tasks")
        waitFor("Practice piano")
        rule.onNode(hasContentDescription("Complete task Practice piano")).performClick()
        waitUntil { backend.state.records(account.householdId).any { it.kind == "taskOccurrence" && it.data["status"] == JsonPrimitive("submitted") } }
        // Without the grant the model refuses the approval and the details only offer to ask a parent.
        val model = rule.activity.model
        // Calls the model directly on the UI thread with the first occurrence in its snapshot, so
        // the refusal is checked without going through the screen.
        rule.runOnUiThread { model.taskAction(model.state.value.snapshot!!.records.first { it.kind == "taskOccurrence" }, buildJsonObject { put("action", "approve") }) }
        assertEquals("Ask a parent to unlock parent access first.", model.state.value.error)
        waitFor("Waiting for review").performClick()
        rule.onNode(hasContentDescription("Task details Practice piano")).performScrollTo().performClick()
        waitFor("Ask a parent").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("Family PIN")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction() and hasText("Family PIN")).performScrollTo().performTextReplacement("2468")
        rule.onNode(hasText("Unlock")).performScrollTo().performClick()
        // Unlocking is judged by the model's flag, not by the screen, before leaving the settings.
        waitUntil { model.parentUnlocked }
        // Back returns to the module list, so the tasks tile is opened again to reach the
        // submitted chore.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("calendar.device.module.tasks").performScrollTo().performClick()
        waitFor("Waiting for review").performClick()
        rule.onNode(hasContentDescription("Task details Practice piano")).performScrollTo().performClick()
        waitFor("Approve").performClick()
        // The approval credits the chore's 4 points.
        waitUntil { backend.state.balance(account.householdId, mia.id) == 4L }
    }

    @Test
    fun p16CreatesAChoreFromAStarterTemplateOnceItHasATitle() {
        open("tasks")
        waitFor("Templates").performClick()
        waitFor("Take out the trash")
        // Picks the third "Use" button on the templates list; the title is then set explicitly, so
        // the test does not rely on that template's own title.
        rule.onAllNodes(hasText("Use"))[2].performScrollTo().performClick()
        val title = rule.onNode(hasSetTextAction() and hasText("Title"))
        // An empty title must be refused with the length message before anything is saved.
        title.performTextReplacement("")
        save()
        waitFor("Enter a title of at most 160 characters.")
        title.performTextReplacement("Take out the trash")
        save()
        waitUntil { backend.state.records(account.householdId).any { it.kind == "task" && it.data["title"] == JsonPrimitive("Take out the trash") } }
        waitUntil { backend.state.records(account.householdId).count { it.kind == "taskOccurrence" } > 10 }
    }

    @Test
    fun p16RotatingAChoreAmongSeveralMembersIsRefusedOnTheFreePlan() {
        // A daily chore rotated between two members with two consecutive turns each, merged over
        // the policy's default definition.
        val definition = JsonObject(CalendarTaskPolicy.definition("Dishes", today) + mapOf(
            "memberIds" to JsonArray(listOf(JsonPrimitive(account.memberId), JsonPrimitive(mia.id))), "assignment" to JsonPrimitive("rotate"),
            "rotationTurns" to JsonPrimitive(2), "repeat" to buildJsonObject { put("frequency", "daily"); put("interval", 1); put("weekdays", JsonArray(emptyList())) },
        ))
        backend.state.seedRecord(account.householdId, "taskTemplate", buildJsonObject { put("name", "Dishes"); put("definition", definition) }, UUID.randomUUID().toString())
        open("tasks")
        waitFor("Templates").performClick()
        waitFor("Use template").performScrollTo().performClick()
        // The plan warning appears as soon as the template fills the form; saving then fails with
        // its own message.
        waitFor("Consecutive rotation turns require Calendar Plus.")
        save()
        waitFor("Advanced rotation requires family premium.")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), backend.state.records(account.householdId).filter { it.kind == "task" } + rule.activity.model.replica?.outbox.orEmpty())
    }

    @Test
    fun p15p16EditsUndoesAndSkipsADatedChoreThenEditsAndArchivesItsSchedule() {
        seedChore("Water plants", 2)
        open("tasks")
        rule.onNode(hasContentDescription("Task details Water plants")).performScrollTo().performClick()
        waitFor("Edit occurrence").performClick()
        rule.onNode(hasSetTextAction() and hasText("Occurrence title")).performScrollTo().performTextReplacement("Water the plants")
        waitFor("Save occurrence").performScrollTo().performClick()
        // Waiting for inSync after each step keeps the next action from starting on a stale
        // revision.
        waitUntil { backend.state.records(account.householdId).any { it.kind == "taskOccurrence" && it.data["title"] == JsonPrimitive("Water the plants") } && inSync() }
        waitFor("Complete").performClick()
        waitUntil { backend.state.balance(account.householdId, mia.id) == 2L && inSync() }
        waitFor("Undo completion").performClick()
        // Undoing the completion takes the 2 points back, leaving 0.
        waitUntil { backend.state.balance(account.householdId, mia.id) == 0L && inSync() }
        waitFor("Skip").performClick()
        waitUntil { backend.state.records(account.householdId).any { it.kind == "taskOccurrence" && it.data["status"] == JsonPrimitive("skipped") } }
        waitFor("Close").performClick()

        fun schedule() = backend.state.records(account.householdId).single { it.kind == "task" }
        waitFor("Schedules").performScrollTo().performClick()
        waitFor("Edit").performClick()
        rule.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Water plants daily")
        save()
        waitUntil { schedule().data["title"] == JsonPrimitive("Water plants daily") && inSync() }
        waitFor("Edit").performClick()
        waitFor("Delete").performScrollTo().performClick()
        waitFor("Confirm").performClick()
        waitUntil { schedule().deleted }
    }

    @Test
    fun p17RequestsARewardWithTheStarsShown() {
        // A reward costing 10 stars with an empty description.
        backend.state.seedRecord(account.householdId, "reward", buildJsonObject { put("title", "Movie night"); put("description", ""); put("cost", 10) }, UUID.randomUUID().toString())
        open("rewards")
        waitFor("Mia")
        waitFor("Movie night")
        rule.onNodeWithText("Request reward").performClick()
        waitUntil { backend.state.records(account.householdId).any { it.kind == "rewardRedemption" } }
        val request = backend.state.records(account.householdId).single { it.kind == "rewardRedemption" }
        // A request starts in the requested state; the test does not approve it.
        assertEquals(JsonPrimitive("requested"), request.data["status"])
        waitFor("Ana · Movie night", substring = true)
    }

    /**
     * Clicks the last node with the text "Save"; with none, the index is -1 and the lookup fails.
     */
    private fun save() = rule.onAllNodes(hasText("Save")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

    // A daily chore for Mia with its dated task for today, as the backend materialises it.
    private fun seedChore(title: String, points: Int, vararg steps: String, approval: Boolean = false) {
        val id = UUID.randomUUID().toString()
        // Map keys added with + replace those of the policy's definition on a clash; each step
        // gets a fresh id and starts not done.
        val data = JsonObject(CalendarTaskPolicy.definition(title, today) + mapOf(
            "memberIds" to JsonArray(listOf(JsonPrimitive(mia.id))), "points" to JsonPrimitive(points), "requiresApproval" to JsonPrimitive(approval),
            "steps" to JsonArray(steps.map { buildJsonObject { put("id", UUID.randomUUID().toString()); put("title", it); put("done", false) } }),
        ))
        val task = backend.state.seedRecord(account.householdId, "task", data, id)
        // The occurrence is derived by the policy from the stored task and the household's current
        // members, then stored under the id it returns.
        val occurrence = CalendarTaskPolicy.occurrence(task, today, 1, backend.state.members(account.householdId))
        backend.state.seedRecord(account.householdId, "taskOccurrence", occurrence.data, occurrence.id)
    }

    // The phone shows every record at the stand-in's revision and has nothing left to send, so a next action starts from it.
    private fun inSync(): Boolean {
        // Maps each record id the phone shows to its revision; empty when the model has no
        // snapshot yet.
        val shown = rule.activity.model.state.value.snapshot?.records.orEmpty().associate { it.id to it.revision }
        return rule.activity.model.replica?.outbox.isNullOrEmpty() && backend.state.records(account.householdId).filter { !it.deleted }.all { shown[it.id] == it.revision }
    }

    // The app's work continues through messages on the main looper; run them while waiting.
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun open(tile: String) {
        // The device named Kitchen marks the screen after sign-in; its text appearing means the
        // module tiles are shown.
        backend.state.seedDevice(account.householdId, "Kitchen")
        signIn()
        waitFor("Kitchen")
        rule.onNodeWithTag("calendar.device.module.$tile").performScrollTo().performClick()
    }

    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Polls for up to ten seconds, then returns the first match, optionally matching by
        // substring.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(text, substring))[0]
    }
}
