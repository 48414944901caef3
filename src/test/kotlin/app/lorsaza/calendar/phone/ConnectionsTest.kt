/*
 * Drives the phone's start activity through provider connections, calendar-link subscriptions, the
 * weather card and event suggestions, then checks the backend state's connections, records,
 * request log and provider calendars. Most tests go through `openConnections`, which seeds a
 * device and a parent PIN, signs in and unlocks. `connectSoccerClub` builds on it: it seeds a
 * provider calendar holding one event tomorrow, connects through `approve`, selects the calendar,
 * saves and syncs. `approve` catches the browser intent the app starts and calls its OAuth URL
 * over HTTP, so the backend grants access before the setup is finished. `click` and `waitFor` poll
 * for up to ten seconds, because requests run while the UI waits.
 */
package app.lorsaza.calendar.phone

import android.Manifest
import android.os.Looper
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.lorsaza.calendar.core.BuildConfig
import app.lorsaza.calendar.core.WeatherPlace
import app.lorsaza.calendar.stubs.CalendarBackendState.ProviderEvent
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Config
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.Shadows.shadowOf

/** The phone's connections (P21), weather card (P22) and event suggestion (P23) from its start activity, against the backend stand-in. */
// A phone-sized screen, so the new event dialog with its suggestion panel fits.
@Config(qualifiers = "w411dp-h914dp")
class ConnectionsTest : PhoneStartTest() {
    private val account = backend.state.seedHousehold(email, householdName = "Rivera")
    /**
     * Tomorrow in the Berlin zone dates the seeded provider event, the feed and the expected start
     * of the suggested event.
     */
    private val tomorrow = LocalDate.now(ZoneId.of("Europe/Berlin")).plusDays(1)

    @Test
    fun p21ConnectsGoogleSavesAndSyncsItsCalendarsThenRemovesIt() {
        connectSoccerClub()
        // The sync has written the provider's event into the household's records.
        assertTrue(backend.state.records(account.householdId).any { !it.deleted && it.data.toString().contains("Soccer match") })
        click("Remove connection")
        // Confirming shows a second "Remove connection", the dialog's own button, which `onLast`
        // taps.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Remove connection")).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(hasText("Remove connection")).onLast().performClick()
        // The stand-in logs a request once it has answered it.
        rule.waitUntil(10_000) { backend.state.requests().any { it.startsWith("DELETE households/${account.householdId}/integrations/") && it.endsWith("-> 200") } }
        // Removing the connection clears both the connection itself and the events synced from it.
        assertTrue(backend.state.connections(account.householdId).isEmpty())
        assertTrue(backend.state.records(account.householdId).none { !it.deleted && it.data.toString().contains("Soccer match") })
    }

    @Test
    fun p21ReconnectKeepsATwoWayConnectionsWriteAccess() {
        connectSoccerClub()
        approve("Reconnect Google")
        // The wait for a version above 3 shows that the reconnect saved the connection again.
        // `readOnly` then shows that write access survived.
        rule.waitUntil(10_000) { backend.state.connections(account.householdId).single().version > 3 }
        assertEquals(false, backend.state.connections(account.householdId).single().readOnly)
    }

    @Test
    fun p21ReviewsAFamilyEditOfATwoWayEventAndWritesItToTheProvider() {
        connectSoccerClub()
        // Another of the family's phones renames the synced event.
        val match = backend.state.records(account.householdId).single { !it.deleted && it.sourceId != null }
        // Seeding under the match's own id writes over it, changing only the title.
        backend.state.seedRecord(account.householdId, "event", JsonObject(match.data + ("title" to JsonPrimitive("Soccer final"))), match.id)
        click("Sync now")
        // After the sync the edit waits for review, marked as an external change.
        waitFor(hasText("Soccer final · External change", substring = true))
        click("Apply my reviewed change")
        // Reads the provider's only event while holding `backend.state`'s lock.
        rule.waitUntil(10_000) { synchronized(backend.state) { backend.state.providerCalendars.getValue("google").single().events.single().title } == "Soccer final" }
        // Once the change is written, its review entry goes away.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("External change", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun p21AReadOnlyCalendarsEventsAreLockedAndTheirEditsAreNotWrittenBack() {
        connectSoccerClub(twoWay = false)
        // Another of the family's phones renames the synced event anyway.
        val match = backend.state.records(account.householdId).single { !it.deleted && it.sourceId != null }
        // An event from a read-only calendar is not editable.
        assertEquals(false, match.eventInfo?.editable)
        backend.state.seedRecord(account.householdId, "event", JsonObject(match.data + ("title" to JsonPrimitive("Soccer final"))), match.id)
        click("Sync now")
        // No write waits for review: the sync brings the provider's locked event back.
        rule.waitUntil(10_000) { backend.state.records(account.householdId).any { !it.deleted && it.data["title"] == JsonPrimitive("Soccer match") && it.eventInfo?.editable == false } }
    }

    @Test
    fun p21PreviewsACalendarLinkThenSubscribesAndItsEventsAppear() {
        val link = "https://school.example/terms.ics"
        // Removing the hyphens from the ISO date gives the basic form the feed's DTSTART and DTEND
        // use.
        val day = tomorrow.toString().replace("-", "")
        // The feed holds one event tomorrow from 18:00 to 19:00, with CRLF line endings.
        backend.state.seedFeed(link, "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Parents evening\r\nDTSTART:${day}T180000\r\nDTEND:${day}T190000\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        openConnections()
        enterFeed("School", link)
        click("Preview safely")
        waitFor(hasText("1 occurrence · Read only", substring = true))
        waitFor(hasText("Parents evening", substring = true))
        click("Subscribe read-only")
        rule.waitUntil(10_000) { backend.state.connections(account.householdId).size == 1 }
        // Going back leaves the connections page so the calendar, with the subscribed event, is
        // shown.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(hasText("Parents evening"))
        // Events from a subscribed link are not editable.
        assertEquals(false, backend.state.records(account.householdId).single { !it.deleted && it.sourceId != null }.eventInfo?.editable)
    }

    @Test
    fun p21RefusesALinkThatIsNotHttpsOrWebcal() {
        openConnections()
        enterFeed("School", "http://school.example/terms.ics")
        click("Preview safely")
        // The link is refused before any connection is made.
        waitFor(hasText("Use a public HTTPS or webcal link."))
        assertTrue(backend.state.connections(account.householdId).isEmpty())
    }

    @Test
    fun p22RefreshesTheWeatherAndOpensItsSource() {
        backend.state.seedWeatherPlace(account.householdId, WeatherPlace("Oslo", "NO"))
        signIn()
        waitFor(hasText("Oslo, NO"))
        // Before a refresh the card has no "Feels like" line.
        rule.onNode(hasText("Feels like", substring = true)).assertDoesNotExist()
        click("Refresh")
        waitFor(hasText("Feels like", substring = true))
        click("Open-Meteo weather data")
        // The source link starts an activity whose data is the weather service's page.
        assertEquals("https://open-meteo.com/", shadowOf(rule.activity).nextStartedActivity.dataString)
        // The weather's place is set on the displays page.
        click("Settings")
        waitFor(hasSetTextAction() and hasText("City"))
    }

    @Test
    fun p23ASuggestionFromTextFillsTheNewEvent() {
        signIn()
        click("New event")
        click("Suggest event")
        // Without a date there is no draft, and the panel asks for one.
        waitFor(hasSetTextAction() and hasText("Event")).performTextInput("Swim practice")
        click("Suggest event")
        waitFor(hasText("Add a clear date and time for one event."))
        // Matched by its current text, the field gets " tomorrow at 5pm" appended to the title.
        rule.onNode(hasSetTextAction() and hasText("Swim practice")).performTextInput(" tomorrow at 5pm")
        click("Suggest event")
        click("Use suggestion")
        // The main looper is idled on each poll so the suggestion's posted work runs. Save becomes
        // enabled once the draft is filled in.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Save")
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // `toString()` on a JSON primitive keeps the quotes, so the expected values include
            // them. 5pm shows up as `T17:00` on tomorrow's date.
            backend.state.records(account.householdId).any { it.data["title"].toString() == "\"Swim practice\"" && it.data["start"].toString().startsWith("\"${tomorrow}T17:00") }
        }
    }

    @Test
    fun p23ARecordedClipsTranscriptFillsTheField() {
        // Without this permission the Record button could not use the microphone.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears a steady tone; Robolectric hands it over at once, so the clip reaches its 30 seconds.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read fills the whole requested range with one constant sample and reports all
            // of it as read.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int =
                sizeInShorts.also { audioData.fill(4_000, offsetInShorts, offsetInShorts + it) }
        })
        signIn()
        click("New event")
        click("Suggest event")
        click("Record")
        click("Transcribe")
        click("Use transcript")
        // The transcript text names the clip's length.
        waitFor(hasSetTextAction() and hasText("Voice note of 30.0 seconds"))
    }

    /** Connects Google through the provider's page, then syncs its calendar (two-way unless not [twoWay]) with a match tomorrow as the household's. */
    private fun connectSoccerClub(twoWay: Boolean = true) {
        // The provider calendar always allows writes. `twoWay = false` turns off the two-way
        // toggle instead.
        val club = backend.state.seedProviderCalendar("google", "Soccer club", canWrite = true,
            events = listOf(ProviderEvent("Soccer match", tomorrow.atTime(10, 0), tomorrow.atTime(11, 30))))
        openConnections()
        approve("Google")
        // The calendar's box takes a tap once the setup has finished loading (not busy).
        waitFor(hasTestTag("calendar.integration.source.${club.id}") and isEnabled()).performScrollTo().performClick()
        // The two-way switch is the toggleable node that is not the calendar's own box, sitting
        // beside the "Allow family edits" label.
        if (!twoWay) waitFor(isToggleable() and !hasTestTag("calendar.integration.source.${club.id}") and hasAnySibling(hasText("Allow family edits to Soccer club (two-way sync)"))).performScrollTo().performClick()
        click("Save")
        // Waits until the backend has saved the calendar as selected before syncing.
        rule.waitUntil(10_000) { backend.state.connections(account.householdId).single().calendars.single().selected }
        click("Sync now")
        waitFor(hasText("Last synced", substring = true))
    }

    /** Taps [button], lets the provider's page allow access, and finishes the setup. */
    private fun approve(button: String) {
        click(button)
        // The app opens the provider's page as a started activity, and this waits for that intent.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val browser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The page must be the backend's OAuth route under `API_BASE_URL`.
        assertTrue(browser.dataString!!.startsWith("${BuildConfig.API_BASE_URL}/integrations/oauth?flow="))
        // The provider's page: its signed-in account allows access.
        val http = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
        // A GET on the page with a 200 answer means access was granted.
        assertEquals(200, http.newCall(Request.Builder().url(browser.dataString!!).build()).execute().use { it.code })
        click("Finish connected account setup")
    }

    /** Through the hub's tile, then the family PIN unlocks the connections. */
    private fun openConnections() {
        backend.state.seedDevice(account.householdId, "Kitchen")
        // The same PIN is typed into the unlock field below.
        backend.state.seedParentPin(account.householdId, "2468")
        signIn()
        waitFor(hasTestTag("calendar.device.module.connections")).performScrollTo().performClick()
        // The first text field on the page takes the PIN.
        waitFor(hasSetTextAction()).performTextInput("2468")
        click("Unlock")
        waitFor(hasText("Lock family controls"))
    }

    private fun enterFeed(name: String, link: String) {
        // Waits for both fields: the first takes the name and the second the link.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(name)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(link)
    }

    /** Waits until the control is there and enabled (no request running), then taps it. */
    // A control inside a dialog has no scrolling parent.
    private fun click(text: String) = waitFor(hasText(text) and isEnabled()).also { runCatching { it.performScrollTo() } }.performClick()

    private fun waitFor(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Polls for up to ten seconds, then returns the first matching node.
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(matcher)[0]
    }
}
