/*
 * Exercises event editing on the phone: quick drafts that outlive a restart, categories, weekly
 * series and single occurrences, a two-way calendar, conflicts after stale edits, the long-poll
 * watch and a sign-out started elsewhere. Tests act through Compose semantics, then poll
 * backend.state's records and request log, or the activity model's replica with its drafts, outbox
 * and notices, until the expected state shows. Most waits go through until, which idles the main
 * looper each round because the model resumes its work through messages there. settle, which waits
 * for an empty outbox and an idle model, runs before taps that a reload could shift. restart
 * clears the view model store and recreates the activity, so only what the model stored comes
 * back.
 */
package app.lorsaza.calendar.phone

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onLast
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
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Test

/** The phone's event jobs P6-P9 from its start activity, against the backend stand-in. */
class PhoneEventsTest : PhoneStartTest() {
    /**
     * One Rivera household per test instance; every seeded record goes to its householdId.
     */
    private val account = backend.state.seedHousehold(email, householdName = "Rivera")
    /**
     * Seeded times and expected start strings such as ${today}T09:00 are built from this date.
     */
    private val today = LocalDate.now(ZoneId.of("Europe/Berlin"))

    @Test
    fun p6QuickEventDraftSurvivesARestartAndSaves() {
        signIn()
        // Leaves a stored Book club draft behind and builds a fresh model, so the draft has to
        // come back from storage.
        leaveQuickDraftAndRestart()
        // Resume is offered for the draft that came back after the restart.
        waitFor("Resume").performScrollTo().performClick()
        waitFor("Save").performClick()
        until { backend.state.records(account.householdId).any { it.data["title"]?.jsonPrimitive?.content == "Book club" } }
        waitFor("Book club")
        val saved = backend.state.records(account.householdId).single { it.kind == "event" }
        // The quick event starts at 09:00 today, stored as a local date-time string without a
        // zone.
        assertEquals("${today}T09:00", saved.data["start"]!!.jsonPrimitive.content)
        // After the save, both the draft and its outbox entry are gone from the replica.
        until { rule.activity.model.replica?.let { it.drafts.isEmpty() && it.outbox.isEmpty() } == true }
    }

    @Test
    fun p6ACategoryAddedInTheEditorsChooserIsApplied() {
        backend.state.seedEvent(account.householdId, "Piano", today.atTime(16, 0), today.atTime(17, 0))
        signIn()
        // Index 0 is the first node titled Piano.
        open("Piano", 0)
        // The category row is matched by its Category: prefix together with a click action, so a
        // plain text node with that prefix is not taken.
        rule.onNode(hasText("Category: ", substring = true) and hasClickAction()).performScrollTo().performClick()
        click("Add category")
        field("New category").performTextReplacement("Sport")
        click("Create")
        // The new category exists on the backend before Select applies it.
        until { categories().any { it.data["title"]?.jsonPrimitive?.content == "Sport" } }
        click("Select")
        click("Save")
        // single(): the category created here is the household's only one.
        val sport = categories().single()
        // The event refers to the category through its id in categoryId.
        until { backend.state.records(account.householdId).single { it.kind == "event" }.data["categoryId"]?.jsonPrimitive?.content == sport.id }
    }

    @Test
    fun p6AResumedDraftKeepsItsTypedWeekdays() {
        backend.state.seedEvent(account.householdId, "Piano", today.atTime(16, 0), today.atTime(17, 0))
        signIn()
        open("Piano", 0)
        click("Repeat")
        click("Weekly")
        // The wait below checks that the draft keeps this typed text under its raw weekdays entry,
        // which is what the restart has to restore.
        field(weekdaysField).performTextReplacement("1,3")
        until { rule.activity.model.replica?.drafts?.any { it.raw?.get("weekdays")?.jsonPrimitive?.content == "1,3" } == true }
        restart()
        waitFor("Resume").performScrollTo().performClick()
        click("Repeat")
        // After resuming, the field shows exactly the text typed before the restart.
        field(weekdaysField).assert(hasText("1,3"))
    }

    @Test
    fun p6ASaveRightAfterTypingLeavesNoDraft() {
        backend.state.seedEvent(account.householdId, "Piano", today.atTime(16, 0), today.atTime(17, 0))
        signIn()
        open("Piano", 0)
        // Save comes within the autosave's wait (150 ms on the screen's clock), as a quick tap would.
        rule.mainClock.autoAdvance = false
        // The clock is frozen, so the title change is made before the autosave's 150 ms wait has
        // run.
        rule.onNode(hasSetTextAction() and hasText("Piano")).performTextReplacement("Piano recital")
        // One frame lets the change reach the screen without letting the autosave wait run out.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("Save").performClick()
        // 500 ms on the frozen clock goes past the autosave wait, so an autosave still pending
        // would fire only after Save.
        rule.mainClock.advanceTimeBy(500)
        rule.mainClock.autoAdvance = true
        until { backend.state.records(account.householdId).single().data["title"]?.jsonPrimitive?.content == "Piano recital" }
        // Settling before the restart lets the save finish, so a draft found later cannot come
        // from an interrupted save.
        settle()
        restart()
        waitFor("Piano recital")
        settle()
        // No draft may be left, as one would be if the autosave had stored the edit after the
        // save.
        assertEquals(emptyList<Any>(), rule.activity.model.replica?.drafts)
        assertTrue(rule.onAllNodes(hasText("Resume")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun p7EditsAWeeklySeriesMovesOneOccurrenceAndDeletesTheSeries() {
        // A weekly series starting today on today's weekday, so the same weekday next week holds
        // an occurrence.
        val weekly = backend.state.seedRecord(account.householdId, "event", buildJsonObject {
            put("title", "Swim"); put("start", "${today}T17:00"); put("end", "${today}T18:00"); put("timeZone", "Europe/Berlin"); put("allDay", false)
            putJsonArray("memberIds") { }; putJsonArray("excludedDates") { }
            putJsonObject("repeat") { put("frequency", "weekly"); put("interval", 1); putJsonArray("weekdays") { add(today.dayOfWeek.value) } }
        })
        signIn()
        // The whole series gets a new title.
        open("Swim", 0)
        // All events edits the whole series rather than this one occurrence.
        rule.onNodeWithText("All events").performClick()
        rule.onNode(hasSetTextAction() and hasText("Swim")).performTextReplacement("Swim club")
        rule.onNodeWithText("Save").performClick()
        until { backend.state.records(account.householdId).single().data["title"]?.jsonPrimitive?.content == "Swim club" }
        // Next week's swim moves one day later; the series stays as it was.
        val next = today.plusWeeks(1)
        // Index 1 is the second Swim club node, next week's occurrence.
        open("Swim club", 1)
        rule.onNodeWithContentDescription("Start date").performScrollTo().performClick()
        // The start date opens a platform DatePickerDialog, fetched as the latest dialog
        // Robolectric has seen.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The dialog's months count from zero, hence monthValue - 1: a date in March is passed as
        // 2.
        picker.updateDate(next.plusDays(1).year, next.plusDays(1).monthValue - 1, next.plusDays(1).dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.onNodeWithText("Save").performClick()
        // An exception keyed by the occurrence's original date, with its start patched one day
        // later, shows only that occurrence moved.
        until { backend.state.exceptions(weekly.id).any { it.recurrenceDate == next.toString() && it.patch["start"]?.jsonPrimitive?.content == "${next.plusDays(1)}T17:00" } }
        // The series itself still starts today at 17:00.
        assertEquals("${today}T17:00", backend.state.records(account.householdId).single().data["start"]!!.jsonPrimitive.content)
        // Then the whole series goes.
        open("Swim club", 0)
        // The reload after the last save keeps the model busy, and its controls disabled, for a moment.
        click("All events")
        click("Delete")
        // Confirm delete can stay disabled while the model reloads, hence the longer wait.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Confirm delete") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Sends the node's OnClick semantics action without injecting a touch.
        rule.onNodeWithText("Confirm delete").performSemanticsAction(SemanticsActions.OnClick)
        // Deleting the series keeps its record on the backend, marked deleted.
        until { backend.state.records(account.householdId).single().deleted }
        // The title leaves the screen once the deletion has synced back.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Swim club")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun p7ANewEventGoesToTheTwoWayCalendarChosenInItsSecondStep() {
        // A calendar source named Work on a connection; the saved event must carry its id as
        // calendarId.
        val work = backend.state.seedCalendarSource(account.householdId, "Work", sourceId = "google-connection")
        signIn()
        waitFor("New event").performScrollTo().performClick()
        // The title field is the only editable node on the form's first step.
        rule.onNode(hasSetTextAction()).performTextInput("Standup")
        click("More options")
        // Next leads to the second step, where the calendar is chosen.
        click("Next")
        // Back returns to the form; the edit is kept.
        click("Back")
        click("Next")
        click("Work")
        click("Save")
        // Both the title and the calendarId must land on the same record.
        until { backend.state.records(account.householdId).any { it.data["title"]?.jsonPrimitive?.content == "Standup" && it.data["calendarId"]?.jsonPrimitive?.content == work.id } }
    }

    @Test
    fun p9AStaleEditBecomesAConflictThatIsReviewedAndRetried() {
        // Kept so the competing rename below can reuse its data and id.
        val piano = backend.state.seedEvent(account.householdId, "Piano", today.atTime(16, 0), today.atTime(17, 0))
        signIn()
        open("Piano", 0)
        // Meanwhile another device renames it.
        backend.state.seedRecord(account.householdId, "event", JsonObject(piano.data + ("title" to JsonPrimitive("Piano lesson"))), piano.id)
        rule.onNode(hasSetTextAction() and hasText("Piano")).performTextReplacement("Piano recital")
        rule.onNodeWithText("Save").performClick()
        // A 409 on the PATCH means the backend refused the stale version.
        until { backend.state.requests().any { it.startsWith("PATCH") && it.endsWith("-> 409") } }
        waitFor("Load latest version").performScrollTo().performClick()
        // A retry before each changed field has its value says so above the home.
        rule.onNodeWithText("Retry reviewed changes").performScrollTo().performClick()
        // Retrying too early asks for a value for title, the field that changed on both sides.
        waitFor("Choose a value for title")
        // Use mine settles the title for the local edit, so the next retry sends Piano recital.
        rule.onNodeWithText("Use mine").performScrollTo().performClick()
        rule.onNodeWithText("Retry reviewed changes").performScrollTo().performClick()
        until { backend.state.records(account.householdId).single().data["title"]?.jsonPrimitive?.content == "Piano recital" }
        // The outbox empties once the retried change is accepted.
        until { rule.activity.model.replica?.outbox?.isEmpty() == true }
    }

    @Test
    fun p9ConflictsAreSavedAsNewOrDiscardedAndADraftIsCleared() {
        // Three events two hours apart at 10:00, 12:00 and 14:00; i = 1 gives Swim from 12:00 to
        // 13:00.
        val events = listOf("Piano", "Swim", "Chess").mapIndexed { i, title -> backend.state.seedEvent(account.householdId, title, today.atTime(10 + 2 * i, 0), today.atTime(11 + 2 * i, 0)) }
        signIn()
        // A quick draft is left pending too, for the Discard draft step at the end.
        leaveQuickDraftAndRestart()
        // Each event is edited here while another device renames it (Piano, Swim) or deletes it (Chess).
        events.forEachIndexed { i, event ->
            val title = event.data["title"]!!.jsonPrimitive.content
            // Waits for an idle model, so a reload cannot swallow the tap on the title.
            until { !rule.activity.model.state.value.busy }
            waitFor(title).performScrollTo().performClick()
            waitFor("Edit event")
            // Piano and Swim get a newer record with the same id and the suffix lesson; Chess is
            // stored deleted instead.
            if (i < 2) backend.state.seedRecord(account.householdId, "event", JsonObject(event.data + ("title" to JsonPrimitive("$title lesson"))), event.id)
            else backend.state.stored(event.copy(deleted = true))
            rule.onNode(hasSetTextAction() and hasText(title)).performTextReplacement("$title recital")
            rule.onNodeWithText("Save").performClick()
            // Counts refused PATCHes, 409 for a rename and 404 for the deleted Chess; reaching i +
            // 1 means this event's save was refused before the next one starts.
            until { backend.state.requests().count { it.startsWith("PATCH") && (it.endsWith("-> 409") || it.endsWith("-> 404")) } == i + 1 }
        }
        // The deleted event's change and Swim's are saved as new events (the last block first), Piano's discarded.
        waitFor("The cloud item was deleted or is unavailable. An allowed draft can be saved as a new item.")
        click("Save my version as a new one")
        // After the first save as new there are three live records (Piano lesson, Swim lesson,
        // Chess recital) and two outbox entries.
        until { backend.state.records(account.householdId).count { !it.deleted } == 3 && rule.activity.model.replica?.outbox?.size == 2 }
        click("Save my version as a new one")
        // Swim recital makes four live records and leaves only Piano's change in the outbox.
        until { backend.state.records(account.householdId).count { !it.deleted } == 4 && rule.activity.model.replica?.outbox?.size == 1 }
        // Discards Piano's local change, so the cloud's Piano lesson stands.
        click("Discard 1 local changes and use cloud")
        // The page moves up as the block goes; tap the draft's row once it has.
        settle()
        click("Discard draft")
        // Conflict notices have to clear along with the outbox and drafts.
        until { rule.activity.model.replica?.let { it.outbox.isEmpty() && it.drafts.isEmpty() && it.notices.isEmpty() } == true }
        // Sorted titles: the two cloud renames plus the two versions saved as new; Piano recital
        // is gone.
        assertEquals(listOf("Chess recital", "Piano lesson", "Swim lesson", "Swim recital"), backend.state.records(account.householdId).filter { !it.deleted }.map { it.data["title"]!!.jsonPrimitive.content }.sorted())
    }

    @Test
    fun p8ManagesACategoryAndReclassifiesAReadonlyEvent() {
        // The display gives the home a family tile, and the PIN unlocks parent protection there.
        backend.state.seedParentPin(account.householdId, "2468")
        backend.state.seedDevice(account.householdId, "Kitchen")
        // A read-only event; the test changes only its classification.
        val match = backend.state.seedReadonlyEvent(account.householdId, "Match", today.atTime(15, 0), today.atTime(16, 0))
        signIn()
        // Categories are managed on the settings page once the family PIN unlocked parent protection.
        tile("family")
        field("Family PIN").performTextReplacement("2468")
        click("Unlock")
        // The model's parentUnlocked flag, not a screen text, confirms the unlock.
        until { rule.activity.model.parentUnlocked }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("Account and data")
        click("Add category")
        field("Category").performTextReplacement("Sport")
        click("Save")
        until { categories().any { it.data["title"]?.jsonPrimitive?.content == "Sport" } }
        // The dialog closes once the model is done; until then its own field also reads "Sport".
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction() and hasText("Category")).fetchSemanticsNodes().isEmpty() }
        // Settles first, so the list of categories stops moving before Sport is tapped.
        settle()
        click("Sport")
        field("Keywords separated by commas").performTextReplacement("match, game")
        click("Save")
        // The comma-separated text is stored as an array with the spaces dropped: match, game
        // gives ["match","game"].
        until { categories().single().data["keywords"].toString() == "[\"match\",\"game\"]" }
        // The other calendar's event stays read only; only its category changes here.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        open("Match", 0)
        click("Category")
        val sport = categories().single()
        // The choice is found by a tag that carries the category's id.
        rule.onNodeWithTag("calendar.category.choice.${sport.id}").performScrollTo().performClick()
        // The category goes into the record's eventInfo classifications and not into its data.
        until { backend.state.records(account.householdId).single { it.id == match.id }.eventInfo?.classifications?.singleOrNull()?.categoryId == sport.id }
        // The title stays Match, as the event itself is not edited.
        assertEquals("Match", backend.state.records(account.householdId).single { it.id == match.id }.data["title"]!!.jsonPrimitive.content)
    }

    @Test
    fun anotherDevicesEventComesInWhileThePhoneIsOpen() {
        signIn()
        // New event on screen means the home has loaded, before the other device's event is
        // seeded.
        waitFor("New event")
        backend.state.seedEvent(account.householdId, "Dentist", today.atTime(8, 0), today.atTime(9, 0))
        // The watch rests between its rounds on the main looper's clock.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); rule.onAllNodes(hasText("Dentist")).fetchSemanticsNodes().isNotEmpty() }
        // At least one watch request succeeded, so the event came in while the phone stayed open.
        assertTrue(backend.state.requests().any { it.startsWith("POST households/${account.householdId}/watch -> 200") })
    }

    @Test
    fun anEditSavedWhileTheWatchIsOpenGoesThroughAndTheWatchSeesIt() {
        backend.state.seedEvent(account.householdId, "Piano", today.atTime(16, 0), today.atTime(17, 0))
        signIn()
        open("Piano", 0)
        rule.onNode(hasSetTextAction() and hasText("Piano")).performTextReplacement("Piano recital")
        // Watch rounds completed before the save, so a later round can be told apart.
        val rounds = backend.state.requests().count { it.startsWith("POST households/${account.householdId}/watch -> 200") }
        // The watch's round starts on the main looper's clock; give its long poll a moment to reach the stand-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A running call on the watch client means its long poll is open.
        until { rule.activity.model.watchClient.dispatcher.runningCallsCount() > 0 }
        // A short pause so that request reaches the backend before the save is sent.
        Thread.sleep(500)
        rule.onNodeWithText("Save").performClick()
        // Well within the client's timeout (10 s) and the watch's wait (25 s): the save is confirmed and the watch reports it.
        until(5_000) { rule.activity.model.replica?.let { it.outbox.isEmpty() && it.snapshot?.records?.any { r -> r.data["title"]?.jsonPrimitive?.content == "Piano recital" } == true } == true }
        // A new watch round completes after the save, showing the open poll saw the change.
        until(5_000) { backend.state.requests().count { it.startsWith("POST households/${account.householdId}/watch -> 200") } > rounds }
        assertEquals("Piano recital", backend.state.records(account.householdId).single().data["title"]!!.jsonPrimitive.content)
    }

    @Test
    fun aSessionEndedElsewhereSignsThePhoneOut() {
        signIn()
        waitFor("New event")
        // Ends every session of the user on the backend; the phone only finds out on its next
        // request.
        backend.state.revokeSessions(account.userId)
        // Each round advances the looper clock by 5 seconds, so the watch's next round can run and
        // meet the ended session.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); rule.onAllNodes(hasText("Send code")).fetchSemanticsNodes().isNotEmpty() }
        // The model drops its session as well as showing the start screen.
        assertEquals(null, rule.activity.model.session)
    }

    // A quick event's draft, then a restart.
    private fun leaveQuickDraftAndRestart() {
        waitFor("New event").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Book club")
        // Waits until the draft holds the typed title, so the restart has it to restore.
        until { rule.activity.model.replica?.drafts?.any { it.data["title"]?.jsonPrimitive?.content == "Book club" } == true }
        restart()
    }

    // A new model, as after the process ends: the drafts come back from the device's cache.
    private fun restart() {
        // Clearing the store drops the current model, so recreate builds a new one instead of
        // keeping it.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
    }

    /**
     * The weekdays field's label, used to find it by its text.
     */
    private val weekdaysField = "Weekdays 1=Mon…7=Sun, comma separated"

    /**
     * All category records of the household, deleted ones included.
     */
    private fun categories() = backend.state.records(account.householdId).filter { it.kind == "category" }

    private fun tile(module: String) {
        // Waits for the hub's module tile before tapping it by its test tag.
        rule.waitUntil(30_000) { rule.onAllNodes(hasTestTag("calendar.device.module.$module")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("calendar.device.module.$module").performScrollTo().performClick()
    }

    private fun field(label: String): SemanticsNodeInteraction {
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        // Scrolled into view, so the caller can type into it at once.
        return rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    }

    // Waits until the control is there and enabled (not while the model is busy).
    private fun click(text: String) {
        // Requires a click action as well, so a text node inside a button is not matched on its
        // own.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text) and isEnabled() and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // onLast takes the last match when a label shows more than once, where onNode would fail.
        val node = rule.onAllNodes(hasText(text) and isEnabled() and hasClickAction()).onLast()
        // A dialog's buttons don't scroll.
        runCatching { node.performScrollTo() }
        // Clicked after the scroll attempt, whether or not scrolling worked.
        node.performClick()
    }

    // The model's work resumes through messages on the main looper; run them while waiting.
    private fun until(timeout: Long = 30_000, condition: () -> Boolean) = rule.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    // A reload still under way moves the page under the tap and holds the save buttons; let the model settle first.
    private fun settle() = until { rule.activity.model.let { it.replica?.outbox?.isEmpty() == true && !it.state.value.busy } }

    private fun open(title: String, index: Int) {
        // Settles first, as a reload could shift the list under the tap.
        settle()
        // Waits until at least index + 1 nodes show the title, so index 1 needs two occurrences on
        // screen.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(title)).fetchSemanticsNodes().size > index }
        rule.onAllNodes(hasText(title))[index].performScrollTo().performClick()
        // Edit event confirms the editor has opened.
        waitFor("Edit event")
    }

    private fun waitFor(text: String): SemanticsNodeInteraction {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        // Uses a 30-second limit, longer than the other files' helpers, for the slower reloads
        // here.
        return rule.onNode(hasText(text))
    }
}
