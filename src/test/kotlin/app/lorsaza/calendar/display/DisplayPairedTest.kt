package app.lorsaza.calendar.display

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lorsaza.calendar.core.CalendarDisplayHardware
import app.lorsaza.calendar.core.DeviceCredential
import app.lorsaza.calendar.core.Vault
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import app.lorsaza.calendar.stubs.CalendarHostRunner
import org.junit.runners.model.FrameworkMethod
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The paired display through MainActivity, against a household the stand-in keeps.
@RunWith(DisplayPairedTest.Runner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayPairedTest {
    // The host's runner, with OkHttp itself left uninstrumented too: its task runner outlives a
    // test and would read the next test's fake clock.
    class Runner(testClass: Class<*>) : CalendarHostRunner(testClass) {
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotInstrumentPackage("okhttp3").build()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val backend = CalendarBackendStandIn().start()
    private val account = backend.state.seedHousehold()
    private val device = backend.state.seedDevice(account.householdId)
    private val today = LocalDate.now(ZoneId.of("Europe/Berlin"))

    @Before fun pair() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.display.androidx-startup")
        // The credential a confirmed pairing leaves in the vault.
        val credential = DeviceCredential(device.id, device.token, account.householdId)
        Vault(ApplicationProvider.getApplicationContext()).put("device-v2", Json.encodeToString(DeviceCredential.serializer(), credential))
    }

    @After fun stop() = backend.close()

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun tagged(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    // The display's poll runs on the main looper, which moves only when the test moves its clock.
    private fun synced(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        condition()
    }

    private fun openSettingsRow(row: String) {
        compose.onNodeWithTag("calendar.display.tab.settings").performClick()
        synced { shows(row) }
        compose.onNodeWithText(row).performClick()
    }

    // One display through its jobs (D5, D6, D9, D10, D12-D14, D16). Each step's comment names the job; the steps share one run
    // because only the JVM's first paired display gets its sync answered here (see the report).
    @Test
    fun thePairedDisplayThroughItsJobs() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        backend.state.seedEvent(account.householdId, "Swimming", today.atTime(7, 0), today.atTime(8, 0), memberIds = listOf(account.memberId))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // D5: the overview shows the family's events, the display reports its heartbeat, and a
            // refresh brings an event the cloud got since.
            synced { shows("Swimming") }
            compose.onNodeWithTag("calendar.display.overview").assertExists()
            synced { backend.state.devices.getValue(device.id).health.isNotEmpty() }
            backend.state.seedEvent(account.householdId, "Dentist", today.atTime(9, 0), today.atTime(10, 0))
            compose.onNodeWithTag("calendar.display.tab.calendar").performClick()
            compose.onNodeWithTag("calendar.display.mode.agenda").performClick()
            compose.onNodeWithText("Refresh").performClick()
            synced { shows("Dentist") }
            // D6: a member filter and a search narrow the calendar.
            compose.onNodeWithTag("calendar.display.member.${account.memberId}").performClick()
            compose.waitUntil(5_000) { !shows("Dentist") }
            compose.onNodeWithText("Swimming", substring = true).assertExists()
            compose.onNodeWithTag("calendar.display.clear-filters").performClick()
            compose.onNodeWithTag("calendar.display.search").performTextInput("dent")
            compose.waitUntil(5_000) { !shows("Swimming") }
            compose.onNodeWithText("Dentist", substring = true).assertExists()
            // D12: the clock panel says the hardware service is missing.
            openSettingsRow("Time zone")
            compose.onNodeWithText("Clock control requires factory provisioning.").assertExists()
            compose.onNodeWithTag("calendar.display.panel.done").performClick()
            // D13: the sound panel sets the speaker volume.
            compose.onNodeWithText("Sound").performClick()
            compose.onNodeWithContentDescription("Device speaker volume").performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
            assertEquals(30.0, CalendarDisplayHardware.get(context).volume().toDouble(), 7.0)
            compose.onNodeWithTag("calendar.display.panel.done").performClick()
            // D10: the brightness slider moves the window and reaches the cloud; D14: the
            // diagnostics file is shared through the display's provider.
            compose.onNodeWithText("Brightness").performScrollTo().performClick()
            compose.onNodeWithContentDescription("Brightness").performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
            synced { backend.state.devices.getValue(device.id).configuration.brightness == 40L }
            scenario.onActivity { assertEquals(0.4f, it.window.attributes.screenBrightness, 0.01f) }
            compose.onNodeWithText("Export device diagnostics").performClick()
            val chooser = shadowOf(context).nextStartedActivity
            val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("app.lorsaza.calendar.display.calendar.diagnostics", shared.authority)
            compose.onNodeWithTag("calendar.display.panel.done").performClick()
            // D9: a setting saved reaches the cloud; one saved against a version changed elsewhere is refused.
            val twentyFour = "calendar.display.toggle.24-hour"
            compose.onNodeWithTag(twentyFour).performScrollTo().performClick()
            compose.onNodeWithText("Save changes").performScrollTo().performClick()
            synced { backend.state.devices.getValue(device.id).configuration.timeFormat == "12h" }
            synced { tagged(twentyFour) && compose.onAllNodesWithText("Save changes").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithTag(twentyFour).assertIsOff()
            val saved = backend.state.devices.getValue(device.id)
            backend.state.devices[device.id] = saved.copy(settingsVersion = saved.settingsVersion + 1)
            compose.onNodeWithTag(twentyFour).performScrollTo().performClick()
            compose.onNodeWithText("Save changes").performScrollTo().performClick()
            synced { tagged("calendar.display.settings.error") }
            assertEquals("12h", backend.state.devices.getValue(device.id).configuration.timeFormat)
            // D16: the help row opens the help page.
            compose.onNodeWithTag("calendar.display.settings.more").performClick()
            compose.onNodeWithText("Calendar help").performScrollTo().performClick()
            assertEquals("https://help.example/calendar/help/en", shadowOf(context).nextStartedActivity.dataString)
        }
    }
}
