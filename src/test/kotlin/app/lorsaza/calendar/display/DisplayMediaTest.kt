package app.lorsaza.calendar.display

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lorsaza.calendar.core.DeviceCredential
import app.lorsaza.calendar.core.Vault
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import app.lorsaza.calendar.stubs.CalendarHostRunner
import java.time.Duration
import kotlin.random.Random
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The photos of a paired display (D17) through its MainActivity, against the backend stand-in. */
@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayMediaTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = CalendarBackendStandIn().start()
    private val account = backend.state.seedHousehold()
    private val device = backend.state.seedDevice(account.householdId)

    @Before fun pair() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.display.androidx-startup")
        // The credential a confirmed pairing leaves in the vault.
        Vault(ApplicationProvider.getApplicationContext()).put("device-v2", Json.encodeToString(DeviceCredential.serializer(), DeviceCredential(device.id, device.token, account.householdId)))
    }

    @After fun stop() = backend.close()

    // The display's polls run on the main looper and its idle time on the system clock, which move only when the test moves them.
    private fun after(step: Duration, condition: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        condition()
    }

    @Test
    fun d17DownloadsTheDeliveredPhotoAndShowsItInTheSlideshowAfterIdle() {
        val photo = backend.state.seedMedia(account.householdId, "beach.jpg", Random(9).nextBytes(4_000), listOf(device.id))
        ActivityScenario.launch(MainActivity::class.java).use {
            // The receipt counts as ready only when the display's file has the stored SHA-256.
            after(Duration.ofSeconds(16)) { backend.state.mediaDeliveryOf(device.id, photo.id)?.status == "ready" }
            after(Duration.ofSeconds(60)) { compose.onAllNodesWithTag("calendar-media-player").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
