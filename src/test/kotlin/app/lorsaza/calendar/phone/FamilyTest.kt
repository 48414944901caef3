/*
 * Drives the phone's family, display-pairing and presentation screens through Compose semantics,
 * then checks each result on screen and in backend.state, the test backend's records. Each test
 * starts with one household named Rivera whose parent PIN is 2468, and reaches its screen through
 * openFamily or signIn. The field, click and waitFor helpers each wrap their lookup in a 10-second
 * waitUntil, so a step runs only after the UI has caught up with the model's asynchronous work.
 * After a step that changes the server, the test polls backend.state or the activity model's state
 * instead of sleeping for a fixed time.
 */
package app.lorsaza.calendar.phone

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.lorsaza.calendar.core.BuildConfig
import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarScanActivity
import app.lorsaza.calendar.core.PhotoMemberCandidate
import app.lorsaza.calendar.core.WeatherPlace
import com.google.zxing.client.android.Intents
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The phone's jobs P11-P14 (parent PIN, family, displays, presentation) from its start activity, against the backend stand-in. */
class FamilyTest : PhoneStartTest() {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own freshly seeded
     * household; the init block below reads this property, which works because initialisers run in
     * declaration order.
     */
    private val account = backend.state.seedHousehold(email, householdName = "Rivera")
    /**
     * A getter, so it always reads householdId from account rather than holding a copy.
     */
    private val household get() = account.householdId

    /**
     * Seeded at construction because every unlock("2468") in this class relies on it; without it
     * every unlock attempt would be refused.
     */
    init { backend.state.seedParentPin(account.householdId, "2468") }

    @Test
    fun p11UnlocksWithTheFamilyPinUntilTheGrantExpires() {
        // Two seconds is shorter than the three the looper is advanced by below, so the grant has
        // lapsed by the last checks; a longer TTL would keep the controls unlocked and fail them.
        backend.state.parentGrantTtl = Duration.ofSeconds(2)
        openFamily()
        // Before any unlock, the parent-only control is disabled.
        rule.onNodeWithText("Create invitation").assertIsNotEnabled()
        // 1357 is not the seeded PIN, so the unlock is refused and the Unlock button stays on
        // screen.
        unlock("1357")
        waitFor("That family PIN is not right.")
        rule.onNodeWithText("Unlock").assertExists()
        unlock("2468")
        // Enabled once the invitations the unlock loads are in.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Create invitation") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The grant runs out: the controls lock again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Waiting for Unlock to come back shows the screen noticed the expiry before the disabled
        // state is asserted.
        waitFor("Unlock")
        rule.onNodeWithText("Create invitation").assertIsNotEnabled()
    }

    @Test
    fun p12EditsAMemberAfterAConflictAndAddsAChild() {
        openFamily()
        unlock("2468")
        click("Edit")
        field("Member name").performTextReplacement("Ana Rivera")
        click("Save changes")
        // Polls the backend rather than the screen: version 2 shows that exactly one save landed
        // on top of the seeded version 1.
        rule.waitUntil(10_000) { backend.state.members(household).any { it.name == "Ana Rivera" && it.version == 2L } }
        // The draft was based on version 1: the second save is refused and the newer member offered.
        field("Member name").performTextReplacement("Ana R.")
        click("Save changes")
        waitFor("This member changed elsewhere.")
        // Reloading rebases the draft on version 2, so the conflict banner's full text has to
        // disappear.
        click("Reload member")
        rule.onNodeWithText("This member changed elsewhere. Your draft is retained.").assertDoesNotExist()

        field("New member name").performTextInput("Mia")
        // onNode needs exactly one toggleable node, here the child switch; turning it on makes the
        // new member a child without a user account, as the assertion below checks.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        click("Add child profile")
        waitFor("Child profile")
        // A child profile links no user, hence userId == null.
        assertTrue(backend.state.members(household).any { it.name == "Mia" && it.child && it.userId == null })
        // Mia's card is the second; the owner's has no remove button.
        rule.onAllNodes(hasText("Edit") and isEnabled())[1].performScrollTo().performClick()
        click("Remove member")
        // Removal is confirmed by the name's absence from the backend's member list.
        rule.waitUntil(10_000) { backend.state.members(household).none { it.name == "Mia" } }
    }

    @Test
    fun p12RenamesTheHouseholdAndInvitesPhotosMembers() {
        // Seeded for the signed-in user rather than the household; the candidate id photo-1
        // becomes the test tag used below.
        backend.state.seedPhotoMembers(account.userId, listOf(PhotoMemberCandidate("photo-1", "eli@example.com", "Eli")))
        openFamily()
        unlock("2468")
        field("Household name").performTextReplacement("Rivera-Lee")
        click("Save household")
        // Waiting on the backend's name keeps the second save from racing the first.
        rule.waitUntil(10_000) { backend.state.household(household).name == "Rivera-Lee" }
        // A second save sends the version that the first one left, so it is no conflict.
        field("Household name").performTextReplacement("The Rivera-Lees")
        click("Save household")
        rule.waitUntil(10_000) { backend.state.household(household).name == "The Rivera-Lees" }
        click("Load Photos members")
        waitFor("Eli")
        // Selecting by the tag built from the candidate id avoids matching the text Eli somewhere
        // else on the page.
        rule.onNodeWithTag("calendar.photoMember.photo-1").performScrollTo().performClick()
        click("Create Calendar invitations")
        // substring = true because the token after invite= is generated and unknown to the test;
        // the email is checked exactly on the backend next.
        waitFor("eli@example.com: ${BuildConfig.API_BASE_URL}/calendar/app?invite=", substring = true)
        // single() also shows that only one invitation was created for the one selected candidate.
        assertEquals("eli@example.com", backend.state.invitations(household).single().email)
    }

    @Test
    fun p12InvitesAnAdultWhoAcceptsThenRevokesAnother() {
        openFamily()
        unlock("2468")
        click("Create invitation")
        waitFor("${BuildConfig.API_BASE_URL}/calendar/app?invite=", substring = true)
        // A second user opens the link and accepts it.
        val ben = backend.state.seedHousehold("ben@example.com", householdName = "Ben's")
        // single(): only the first invitation exists yet, so its token is the one behind the link
        // on screen.
        val token = backend.state.invitations(household).single().token
        val http = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
        // The acceptance goes straight over HTTP with ben's bearer token, outside the app, as
        // another user's device would; a 200 means the backend took it.
        val accept = Request.Builder().url("${BuildConfig.API_BASE_URL}/invitations/accept")
            .header("Authorization", "Bearer ${ben.accessToken}").post("""{"token":"$token"}""".toRequestBody("application/json".toMediaType())).build()
        assertEquals(200, http.newCall(accept).execute().use { it.code })
        // The optional email tells the second invitation apart from the accepted share link in the
        // list rows.
        field("Invited email (optional)").performTextInput("cleo@example.com")
        click("Create invitation")
        // The first invitation, created without an email, is listed as Share link and now shows
        // Accepted once the list reloads.
        waitFor("Share link · Adult · Accepted")
        // click needs a single enabled match, so by now only cleo's pending invitation may offer
        // Revoke.
        click("Revoke invitation")
        waitFor("cleo@example.com · Adult · Revoked")
        // Revoking cleo's invitation leaves ben's adult membership in place.
        assertTrue(backend.state.members(household).any { it.userId == ben.userId && it.role == "adult" })
    }

    @Test
    fun p12CreatesAHouseholdAndJoinsAnother() {
        val other = backend.state.seedHousehold("dora@example.com", householdName = "Okafor")
        // The link is built the way the app shows it, so Join household has to accept a full URL
        // and not only a bare token.
        val link = "${BuildConfig.API_BASE_URL}/calendar/app?invite=" + backend.state.seedInvitation(other.householdId).token
        openFamily()
        // No unlock in this test: creating and joining a household work without the family PIN.
        field("New family name").performTextInput("Garcia")
        click("Create household")
        // Checked on the activity's model state: the snapshot switches to the household just
        // created.
        rule.waitUntil(10_000) { rule.activity.model.state.value.snapshot?.household?.name == "Garcia" }
        field("Invitation link or token").performTextInput(link)
        click("Join household")
        // containsAll, because the order of the households is not asserted; Rivera stays alongside
        // the two new ones.
        rule.waitUntil(10_000) { rule.activity.model.state.value.households.map { it.name }.containsAll(listOf("Rivera", "Garcia", "Okafor")) }
    }

    @Test
    fun p13ClaimsADisplayByItsScannedCodeThenRenamesAndRemovesIt() {
        // The display asks for a pairing code on the same device's stand-in.
        val display = CalendarModel(rule.activity.application)
        // This second CalendarModel, built on the test's application, plays the display's side,
        // apart from the phone activity's model.
        display.beginPairing()
        // The model continues through messages on the main looper; run them while waiting.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); display.state.value.pairing != null }
        signIn()
        click("Calendar displays")
        click("Pair display")
        // Pair display launches the scanner for a result; the shadow records that intent instead
        // of starting the activity.
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(CalendarScanActivity::class.java.name, scan.intent.component?.className)
        // Returns the display's own pairing code as the scan result, in the extra the scanner uses
        // for its decoded text.
        shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, display.state.value.pairing!!.code))
        field("Display name").performTextInput("Hall")
        click("Confirm this family on display")
        // claimed on the backend means the phone's confirmation arrived; the display only learns
        // it when it refreshes, next.
        rule.waitUntil(10_000) { backend.state.pairings().single().claimed }
        // runBlocking because refreshPairing is a suspend call; afterwards the display's state
        // must report confirmed.
        runBlocking { display.refreshPairing() }
        assertEquals(true, display.state.value.pairing?.confirmed)
        click("Refresh display status")
        waitFor("Hall")

        // The button leads to the family screen to unlock parent protection; Lock family controls
        // appearing shows the unlock took effect.
        click("Connect and unlock parent protection in Family")
        unlock("2468")
        waitFor("Lock family controls")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("Calendar displays")
        click("Edit")
        field("Display name").performTextReplacement("Hallway")
        click("Save display settings")
        // singleOrNull returns null instead of throwing while the device list is empty or holds
        // more than one entry, so the wait keeps polling.
        rule.waitUntil(10_000) { backend.state.devices(household).singleOrNull()?.configuration?.name == "Hallway" }
        waitFor("Hallway")
        // The display's hub on the home page unpairs it through the displays page.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Unpair leads to Remove and then to a confirmation labelled Remove display, which is
        // clicked through waitFor without the enabled check.
        click("Unpair")
        click("Remove")
        waitFor("Remove display").performClick()
        // Removal is confirmed on the backend, not just on screen.
        rule.waitUntil(10_000) { backend.state.devices(household).isEmpty() }
    }

    @Test
    fun p13ATypedCodeThatNoDisplayShowsIsRefused() {
        signIn()
        click("Calendar displays")
        click("Enter 8-digit pairing code")
        field("Display name").performTextInput("Hall")
        // 1234 has only four digits, so it is refused with the invalid-link message.
        field("Enter 8-digit pairing code").performTextInput("1234")
        click("Confirm this family on display")
        waitFor("This is not a valid Lorsaza Calendar pairing link.")
        // 87654321 has the right form, but no display has asked for it, so there is nothing to
        // claim.
        field("Enter 8-digit pairing code").performTextReplacement("87654321")
        click("Confirm this family on display")
        waitFor("No display shows this code.")
        // Neither attempt left a pairing behind.
        assertTrue(backend.state.pairings().isEmpty())
    }

    @Test
    fun p14SavesThePresentationAndTheWeatherCity() {
        openFamily()
        unlock("2468")
        // Presentation settings need the unlocked family controls, so this waits for the unlock to
        // take effect before going back.
        waitFor("Lock family controls")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("Calendar displays")
        click("Sunday")
        click("Fahrenheit")
        click("Save")
        // Presentation version 1 shows the first save reached the server and came back in the
        // snapshot.
        rule.waitUntil(10_000) { rule.activity.model.state.value.snapshot?.household?.presentation?.version == 1L }
        // A partial name; the search offers Berlin, Europe as a result to pick.
        field("City").performTextInput("Berl")
        click("Search")
        click("Berlin, Europe")
        click("Save weather city")
        // Both come back with the household's next sync.
        rule.waitUntil(10_000) { rule.activity.model.state.value.snapshot?.household?.weatherPlace == WeatherPlace("Berlin", "Europe") }
        // The values come back as lowercase strings and are compared as one pair, so a mismatch
        // reports both.
        val values = rule.activity.model.state.value.snapshot!!.household.presentation!!.values
        assertEquals("sunday" to "fahrenheit", values.weekStart to values.temperatureUnit)
    }

    // The hub of the household's display opens Members, the family screen.
    private fun openFamily() {
        // Seeds a display so the home shows its hub; seeing Kitchen confirms the home has loaded
        // before the family module is tapped by its test tag.
        backend.state.seedDevice(household, "Kitchen")
        signIn()
        waitFor("Kitchen")
        rule.onNodeWithTag("calendar.device.module.family").performScrollTo().performClick()
    }

    private fun unlock(pin: String) {
        // Replacement rather than input, so unlocking again after a wrong PIN overwrites it
        // instead of appending to it.
        field("Family PIN").performTextReplacement(pin)
        click("Unlock")
    }

    private fun field(label: String): SemanticsNodeInteraction {
        // Only editable nodes count, so a label that also shows as plain text is not picked;
        // onNode then fails if two editable nodes share the label.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    }

    // Waits until the control is there and enabled (not while the model is busy).
    private fun click(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onNode fails on more than one match, so each label must be unique among the enabled
        // nodes at the moment of the click.
        rule.onNode(hasText(text) and isEnabled()).performScrollTo().performClick()
    }

    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // substring lets callers match text that contains a generated part, such as an invitation
        // link.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasText(text, substring))
    }
}
