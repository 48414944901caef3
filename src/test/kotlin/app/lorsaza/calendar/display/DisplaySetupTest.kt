package app.lorsaza.calendar.display

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import java.time.LocalDate
import androidx.startup.InitializationProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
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
            compose.waitUntil(10_000) { backend.state.pairings().isEmpty() }
            compose.onNodeWithTag(LOCAL_CALENDAR).assertExists()
        }
    }

    @Test
    fun theUnpairedCalendarMovesBetweenDatesAndOpensItsSettings() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("calendar.display.skip").performClick()
            val nextWeek = "calendar.display.date.${LocalDate.now().plusWeeks(1)}"
            compose.onNodeWithTag(nextWeek).assertDoesNotExist()
            compose.onNodeWithTag("calendar.display.next").performClick()
            compose.onNodeWithTag(nextWeek).assertExists()
            compose.onNodeWithText("Today").performClick()
            compose.onNodeWithTag(nextWeek).assertDoesNotExist()
            compose.onNodeWithTag("calendar.display.nav.settings").performClick()
            compose.onNodeWithTag("calendar.display.connect").assertExists()
        }
    }

    private companion object {
        const val LOCAL_CALENDAR = "calendar.display.header"
    }
}
