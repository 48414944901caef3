/*
 * Checks the phone's sign-in, home, calendar view, shared lists and account flows by driving the
 * started activity through Compose semantics and Robolectric shadows, with data seeded into
 * backend.state first. Each test starts with one Rivera household for the test email, and today's
 * date is taken in the Europe/Berlin zone so that seeded events land on the days the screens show.
 * Browser, document-picker and redirect intents are caught with shadowOf(rule.activity) and
 * answered by hand, and idling the main looper inside waits lets model work posted there finish.
 */
package app.lorsaza.calendar.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import app.lorsaza.calendar.core.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The phone's jobs P1-P5 and P10 from its start activity, against the backend stand-in. */
class MainActivityTest : PhoneStartTest() {
    /**
     * Seeded per test instance, before any test signs in; householdId is used for seeding and
     * userId for the saved view key in p5.
     */
    private val account = backend.state.seedHousehold(email, householdName = "Rivera")
    /**
     * Taken in Europe/Berlin rather than the JVM's default zone, so the seeded dates match the
     * days the checks expect.
     */
    private val today = LocalDate.now(ZoneId.of("Europe/Berlin"))

    @Test
    fun p1SignsInWithTheEmailedCode() {
        // Seeded before sign-in, so seeing it proves the session reached the loaded home.
        backend.state.seedEvent(account.householdId, "Swim practice", today.plusDays(1).atTime(17, 0), today.plusDays(1).atTime(18, 0))
        requestCode()
        // Reads the code the backend issued for this email; the code entry is the only editable
        // node on screen at this point.
        rule.onNode(hasSetTextAction()).performTextReplacement(backend.state.otpCode(email)!!)
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Swim practice")
    }

    @Test
    fun p1AWrongCodeShowsTheError() {
        requestCode()
        val code = backend.state.otpCode(email)!!
        // Changes only the first digit and wraps 9 to 0: 482913 becomes 582913 and 904117 becomes
        // 004117, so the code keeps its length but can never match.
        rule.onNode(hasSetTextAction()).performTextReplacement(((code[0] - '0' + 1) % 10).toString() + code.drop(1))
        rule.onNodeWithText("Sign in").performClick()
        waitFor("That code is not valid. Request a new one.")
        // The code-entry screen stays up, so the user can try again.
        rule.onNodeWithText("Check your inbox").assertExists()
    }

    @Test
    fun p2SignsInWithGoogleThroughTheBrowserAndTheRedirect() {
        // Links a google identity to the test email, so the exchange signs in to the seeded
        // account.
        backend.state.seedOAuthAccount("google", email)
        backend.state.seedEvent(account.householdId, "Dentist", today.atTime(9, 0), today.atTime(10, 0))
        waitFor("Continue with Google").performScrollTo().performClick()
        // The browser launch is asynchronous; peek waits without consuming the intent, which the
        // next line takes.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val browser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith("${BuildConfig.API_BASE_URL}/oauth/authorize?attempt="))
        // The browser shows the provider's page, which sends it back to the app with a code.
        val http = OkHttpClient.Builder().followRedirects(false).callTimeout(10, TimeUnit.SECONDS).build()
        // With redirects turned off, the Location header carrying the app's custom-scheme redirect
        // can be read instead of followed.
        val redirect = http.newCall(Request.Builder().url(browser.dataString!!).build()).execute().use { it.header("Location")!! }
        assertTrue(redirect.startsWith("lorsaza-calendar://auth?code="))
        // The system hands the redirect to the running singleTop activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        // Dentist is seeded for today, so it appears once the redirect has signed the phone in.
        waitFor("Dentist")
        // The request log shows the app exchanged the code and the backend answered 200.
        assertTrue(backend.state.requests().any { it.startsWith("POST auth/exchange -> 200") })
    }

    @Test
    fun p3HomeShowsTodaysAgenda() {
        backend.state.seedEvent(account.householdId, "School run", today.atTime(8, 0), today.atTime(8, 30))
        backend.state.seedEvent(account.householdId, "Piano", today.plusDays(1).atTime(16, 0), today.plusDays(1).atTime(17, 0))
        signIn()
        waitFor("School run")
        // Substring matches, because each heading carries the date after the dot.
        rule.onNodeWithText("Today ·", substring = true).assertExists()
        rule.onNodeWithText("Tomorrow ·", substring = true).assertExists()
        rule.onNodeWithText("Piano").assertExists()
    }

    @Test
    fun p3HomeShowsTheSharedLists() {
        // One list and two items pointing at its id, one of them completed, so the summary counts
        // 1 of 2.
        val list = backend.state.seedRecord(account.householdId, "list", buildJsonObject { put("title", "Groceries"); put("category", "Food") })
        backend.state.seedRecord(account.householdId, "item", buildJsonObject { put("listId", list.id); put("title", "Milk"); put("completed", true) })
        backend.state.seedRecord(account.householdId, "item", buildJsonObject { put("listId", list.id); put("title", "Eggs") })
        signIn()
        waitFor("Shared lists").performClick()
        waitFor("Groceries")
        // Category, then completed items over all items.
        rule.onNodeWithText("Food · 1 / 2").assertExists()
    }

    @Test
    fun p4HubTileOpensTheCalendar() {
        // Its id and copy are used later to mark the display as seen.
        val kitchen = backend.state.seedDevice(account.householdId, "Kitchen")
        signIn()
        waitFor("Kitchen")
        // The hub tells the display's presence, as the displays page does: a display never seen is offline.
        waitFor("Offline · Never")
        // Offline · Never confirms the hub has the device's presence before its calendar tile is
        // tapped.
        rule.onNodeWithTag("calendar.device.module.calendar").performScrollTo().performClick()
        rule.onNodeWithText("Agenda").assertExists()
        rule.onNodeWithText("Timeline").assertExists()
        // System back returns to home.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Back home, the hub asks again: the display has been seen since.
        backend.state.devices[kitchen.id] = kitchen.copy(lastSeenAt = backend.state.now())
        // Updated after leaving the home, so an Online label can only come from a fresh query on
        // return.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Online ·", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // A display's settings are on the displays page.
        rule.onNodeWithTag("calendar.device.module.settings").performScrollTo().performClick()
        // A City text field shows up only on the displays page, so finding it proves the settings
        // tile went there.
        rule.onNode(hasSetTextAction() and hasText("City")).assertExists()
    }

    @Test
    fun p5CalendarSwitchesModeAndRemembersIt() {
        backend.state.seedEvent(account.householdId, "Swim practice", today.atTime(17, 0), today.atTime(18, 0))
        signIn()
        waitFor("Open calendar").performScrollTo().performClick()
        // Day is selected before any mode has been saved.
        rule.onNodeWithText("Day").assertIsSelected()
        rule.onNodeWithText("Month").performClick()
        rule.onNodeWithText("Month").assertIsSelected()
        // In month view, today's cell shows its day number followed by 1, for the single seeded
        // event.
        rule.onNodeWithText("${today.dayOfMonth} · 1").assertExists()
        val prefs = rule.activity.getSharedPreferences("calendar-phone-view", Context.MODE_PRIVATE)
        // The mode is kept per user and household under userId:householdId:mode and may be written
        // after the click returns, hence the wait.
        rule.waitUntil(10_000) { prefs.getString("${account.userId}:${account.householdId}:mode", null) == "month" }
    }

    @Test
    fun p5SearchKeepsTheMatchingEvents() {
        backend.state.seedEvent(account.householdId, "Swim practice", today.atTime(17, 0), today.atTime(18, 0))
        backend.state.seedEvent(account.householdId, "Dentist", today.atTime(9, 0), today.atTime(10, 0))
        signIn()
        waitFor("Open calendar").performScrollTo().performClick()
        waitFor("Dentist")
        rule.onNodeWithText("Search").performClick()
        // The lowercase query still finds Swim practice, so the search ignores case.
        rule.onNode(hasSetTextAction() and hasText("Search events")).performTextInput("swim")
        waitFor("Swim practice")
        // Dentist has to go away; seeing Swim practice alone would not show the filter worked.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Dentist")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun p10DeletesTheAccount() {
        // Without a display the home opens the account settings.
        signIn()
        waitFor("Account and data").performScrollTo().performClick()
        // The account's actions wait while the model is busy.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(hasText("Delete Lorsaza account") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Delete Lorsaza account").performScrollTo().performClick()
        // Delete stays disabled until the confirmation text is typed.
        rule.onNodeWithText("Delete").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("DELETE LUMORA ACCOUNT")
        rule.onNodeWithText("Delete").performClick()
        // Send code marks the signed-out start screen; the backend must no longer hold a user with
        // this email.
        waitFor("Send code")
        assertTrue(backend.state.users().none { it.email == email })
    }

    @Test
    fun p10ExportsTheAccountThenSignsOut() {
        signIn()
        waitFor("Account and data").performScrollTo().performClick()
        // The account's actions wait while the model is busy.
        rule.waitUntil(20_000) {
            // runCatching because the button may be missing or disabled while the model is busy;
            // the tap is retried each round until the picker's intent appears.
            runCatching { rule.onNode(hasText("Import/Export") and isEnabled()).performScrollTo().performClick() }
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(rule.activity).peekNextStartedActivityForResult() != null
        }
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // The export asks the system to create a new document.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // The document the picker hands back: a content Uri whose bytes land in a file.
        val file = File(rule.activity.filesDir, "export.json")
        val document = Uri.parse("content://app.lorsaza.calendar.test.documents/document/export.json")
        // Bytes written to that Uri go into the file, so the test can read what the app exported.
        shadowOf(rule.activity.contentResolver).registerOutputStreamSupplier(document) { FileOutputStream(file) }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        // The export continues through messages on the main looper; run them while waiting.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); file.length() > 0 }
        // The serialized email field shows the account's data was written.
        assertTrue(file.readText().contains("\"email\":\"$email\""))

        // Captured before signing out, so the backend can be asked afterwards whether this token
        // still works.
        val session = rule.activity.model.session!!.accessToken
        rule.onNodeWithText("Sign out").performClick()
        waitFor("Send code")
        // Signing out also ends the session on the backend, not only on the phone.
        rule.waitUntil(10_000) { !backend.state.sessionActive(session) }
        // The next to sign in starts at the home.
        signIn()
        // The next sign-in lands on the home again, with its Open calendar entry.
        waitFor("Open calendar")
    }

    private fun waitFor(text: String): SemanticsNodeInteraction {
        // Returns the matcher, so the caller can act on the node once it exists.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasText(text))
    }
}
