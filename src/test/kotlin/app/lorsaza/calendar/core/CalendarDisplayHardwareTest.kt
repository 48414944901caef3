/*
 * Runs CalendarDisplayHardware against a real activity window under Robolectric and reads the
 * screenBrightness it writes at each step. attach applies the stored level and returns the
 * function that detaches again. preview and cancelPreview move the window only for a while. The
 * settings slider commits a level into the shared state, and resting overrides that level until it
 * is released.
 */
package app.lorsaza.calendar.core

import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarDisplayHardwareTest {
    @get:Rule val compose = createEmptyComposeRule()

    // Without the factory service the window carries the level: the slider previews and commits
    // it, resting dims it to 1 %, and detaching hands the window back to the system.
    @Test
    fun brightnessSliderDrivesTheWindow() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val hardware = CalendarDisplayHardware.get(activity)
        val detach = hardware.attach(activity.window)
        // 0.8 is what attach writes before any level is saved. Levels are percentages, so
        // preview(35) becomes 0.35 on the window.
        assertEquals(0.8f, activity.window.attributes.screenBrightness, 0.001f)

        hardware.preview(35)
        assertEquals(0.35f, activity.window.attributes.screenBrightness, 0.001f)
        hardware.cancelPreview()
        assertEquals(0.8f, activity.window.attributes.screenBrightness, 0.001f)

        activity.setContent { CalendarBrightnessSettings() }
        // The composition and the slider's write both run on the main looper, so it is drained
        // before and after the action.
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithTag("calendar.hardware.brightness")
            .performSemanticsAction(SemanticsActions.SetProgress) { it(42f) }
        shadowOf(Looper.getMainLooper()).idle()
        val state = hardware.state.value
        assertEquals(42, state.saved)
        assertNull(state.preview)
        // A committed level clears the preview and stays marked as owed to the cloud.
        assertTrue(state.pendingCloud)
        assertEquals(0.42f, activity.window.attributes.screenBrightness, 0.001f)

        hardware.resting(true)
        assertEquals(0.01f, activity.window.attributes.screenBrightness, 0.001f)
        hardware.resting(false)
        // Leaving rest restores the committed 42, not the starting 0.8.
        assertEquals(0.42f, activity.window.attributes.screenBrightness, 0.001f)

        detach()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness, 0f)
    }
}
