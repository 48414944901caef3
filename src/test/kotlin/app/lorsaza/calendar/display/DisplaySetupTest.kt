/*
 * Launches MainActivity against a per-test backend and drives the setup screen through Compose. It
 * covers skipping to the local calendar, opening and cancelling a pairing code, moving between
 * dates, a phone claiming the code, and an expired code. openPairing is the shared first step: it
 * waits until the backend holds a pairing and the screen shows its code. claim makes the phone's
 * HTTP call directly with the seeded account's token, so the app only learns of it through its own
 * polling.
 */
package app.lorsaza.calendar.display

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.lorsaza.calendar.core.BuildConfig
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import app.lorsaza.calendar.stubs.CalendarBackendState
import app.lorsaza.calendar.stubs.CalendarHostRunner
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.time.LocalDate
import java.time.Duration
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import androidx.startup.InitializationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Before
import org.robolectric.Robolectric
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplaySetupTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = CalendarBackendStandIn().start()

    // The host starts the manifest's providers; WorkManager initializes itself in one of them.
    @Before fun host() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.display.androidx-startup")
    }

    @After fun stop() = backend.close()

    private fun openPairing(): String {
        compose.onNodeWithTag("calendar.display.setup.connect").performClick()
        compose.waitUntil(10_000) { backend.state.pairings().isNotEmpty() }
        // single() fails if the tap created more than one pairing.
        val code = backend.state.pairings().single().code
        compose.waitUntil(10_000) { compose.onAllNodesWithText(code).fetchSemanticsNodes().isNotEmpty() }
        return code
    }

    @Test
    fun skipOpensTheLocalCalendarAndIsRemembered() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("calendar.display.skip").performClick()
            compose.onNodeWithTag(LOCAL_CALENDAR).assertExists()
        }
        // The second launch checks that the skip choice outlives the activity: the local calendar
        // opens directly and the setup prompt is gone.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag(LOCAL_CALENDAR).assertExists()
            compose.onNodeWithText("Connect a calendar display").assertDoesNotExist()
        }
    }

    @Test
    fun skippingWhilePairingCancelsTheCode() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openPairing()
            compose.onNodeWithTag("calendar.display.skip").performClick()
            // Skipping has to reach the backend, where the pairing is removed, not just hidden on
            // screen.
            compose.waitUntil(10_000) { backend.state.pairings().isEmpty() }
            compose.onNodeWithTag(LOCAL_CALENDAR).assertExists()
        }
    }

    @Test
    fun theUnpairedCalendarMovesBetweenDatesAndOpensItsSettings() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("calendar.display.skip").performClick()
            // Day cells are tagged with their ISO date. The date a week ahead is absent at first,
            // appears after next, and disappears again after Today.
            val nextWeek = "calendar.display.date.${LocalDate.now().plusWeeks(1)}"
            compose.onNodeWithTag(nextWeek).assertDoesNotExist()
            compose.onNodeWithTag("calendar.display.next").performClick()
            compose.onNodeWithTag(nextWeek).assertExists()
            compose.onNodeWithText("Today").performClick()
            compose.onNodeWithTag(nextWeek).assertDoesNotExist()
            compose.onNodeWithTag("calendar.display.nav.settings").performClick()
            // Without a pairing, the settings screen offers the connect action.
            compose.onNodeWithTag("calendar.display.connect").assertExists()
        }
    }

    @Test
    fun aPhoneClaimsTheCodeAndTheDisplayLoadsTheHousehold() {
        val account = backend.state.seedHousehold("ana@example.com", householdName = "Rivera")
        backend.state.seedEvent(account.householdId, "Swim practice", LocalDate.now().atTime(17, 0), LocalDate.now().atTime(18, 0))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertEquals(200, claim(account, openPairing()))
            // A device row appears once the backend accepts the claim.
            compose.waitUntil(20_000) { backend.state.devices(account.householdId).isNotEmpty() }
            // The display's poll loop passes every 15 s on the device's clock.
            compose.waitUntil(30_000) {
                // Each wait step moves the looper 16 s, just past one 15 s poll, so every check
                // gives the display a chance to send a heartbeat.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
                backend.state.requests().any { it.startsWith("POST display/heartbeat") }
            }
            scenario.onActivity { activity ->
                val state = activity.model.uiState.value
                assertTrue(state.paired)
                // Only event records are compared, so other record kinds in the snapshot do not
                // affect the result.
                assertEquals(listOf("Swim practice"), state.snapshot?.records?.filter { it.kind == "event" }?.map { it.data["title"]?.jsonPrimitive?.content })
            }
        }
    }

    @Test
    fun anExpiredCodeIsRefusedAndDropped() {
        val account = backend.state.seedHousehold("ana@example.com")
        ActivityScenario.launch(MainActivity::class.java).use {
            val code = openPairing()
            // The pairing expires on the backend after the code is shown. The claim then gets 410,
            // the screen drops the code, and no device is created.
            backend.state.expirePairing(backend.state.pairings().single().id)
            assertEquals(410, claim(account, code))
            compose.waitUntil(10_000) { compose.onAllNodesWithText(code).fetchSemanticsNodes().isEmpty() }
            assertTrue(backend.state.devices(account.householdId).isEmpty())
        }
    }

    // The phone's claim (households/{id}/pair), as the stand-in's HTTP status.
    private fun claim(account: CalendarBackendState.Account, code: String): Int {
        val body = """{"code":"$code","name":"Kitchen","requestId":"claim-1"}""".toRequestBody("application/json".toMediaType())
        // trimEnd prevents a double slash when API_BASE_URL ends with one.
        val request = Request.Builder().url(BuildConfig.API_BASE_URL.trimEnd('/') + "/households/${account.householdId}/pair")
            .header("Authorization", "Bearer ${account.accessToken}").post(body).build()
        // use closes the response. Only the status is returned, and the whole call is limited to
        // ten seconds.
        return OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build().newCall(request).execute().use { it.code }
    }

    private companion object {
        /**
         * The header's tag is what marks the local calendar screen in these tests.
         */
        const val LOCAL_CALENDAR = "calendar.display.header"
    }
}
