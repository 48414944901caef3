package app.lorsaza.calendar.display

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lorsaza.calendar.core.CalendarAppUpdater
import app.lorsaza.calendar.core.CalendarUpdatePhase
import app.lorsaza.calendar.core.CalendarUpdatePolicy
import app.lorsaza.calendar.core.publishSignedRelease
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import app.lorsaza.calendar.stubs.CalendarHostRunner
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** D15 from the display's start: the local settings page finds a newer release, and "Update now" hands it to the installer. */
@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Started when the test object is built, so it is serving before the release is published;
     * stop closes it after each test.
     */
    private val backend = CalendarBackendStandIn().start()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before fun host() {
        // Creating InitializationProvider under the display's startup authority runs its androidx
        // startup initializers before MainActivity is launched.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.display.androidx-startup")
    }

    @After fun stop() = backend.close()

    @Test
    fun d15TheSettingsPageDownloadsVerifiesAndInstallsANewerRelease() {
        // The release must exist before launch, because the display checks for updates by itself
        // as soon as it comes to the front.
        val release = publishSignedRelease(context, backend)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithTag("calendar.display.skip").performClick()
            compose.onNodeWithTag("calendar.display.nav.settings").performClick()
            // The display checks by itself when it comes to the front; "Check for updates" asks again. The card scrolls
            // inside the scrolling settings page, so its buttons are pressed through their click actions.
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("calendar.update.check") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("calendar.update.check").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            // The runCatching turns a timeout into an AssertionError that carries the updater's
            // state, so a failure shows which phase the check stopped in.
            runCatching { compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("calendar.update.upgrade")).fetchSemanticsNodes().isNotEmpty() } }
                .onFailure { throw AssertionError("No upgrade offered: ${CalendarAppUpdater.get(context).state.value}", it) }
            // "Update now" is ignored while a check still runs (the one the display started when it came to the front).
            val updater = CalendarAppUpdater.get(context)
            // This is written from inside onActivity and read by the waitUntil condition, so it is
            // a captured var rather than a val.
            var install: Intent? = null
            runCatching {
                compose.waitUntil(20_000) {
                    // The button is pressed only in the AVAILABLE phase and again on every poll,
                    // since an earlier press can be ignored; the inner runCatching swallows a
                    // press on a node that is missing during recomposition.
                    if (updater.state.value.phase == CalendarUpdatePhase.AVAILABLE) runCatching { compose.onNodeWithTag("calendar.update.upgrade").performSemanticsAction(SemanticsActions.OnClick) }
                    // The shadow returns null until an activity has been started, so the loop
                    // keeps polling until the install intent appears.
                    scenario.onActivity { install = shadowOf(it).nextStartedActivity }
                    install != null
                }
            }.onFailure { throw AssertionError("No install: ${updater.state.value}", it) }
            assertEquals(Intent.ACTION_VIEW, install!!.action)
            assertEquals("application/vnd.android.package-archive", install!!.type)
            assertEquals("${context.packageName}.calendar.updates", install!!.data!!.authority)
            // The downloaded file lives under cacheDir/calendar-updates, and its name carries the
            // release's hash.
            val file = File(context.cacheDir, "calendar-updates/2-${release.sha256}.apk")
            // Hashing the stored bytes again shows the installer got exactly the published
            // release.
            assertEquals(release.sha256, CalendarUpdatePolicy.sha256(file.readBytes()))
        }
    }
}
