package app.lorsaza.calendar.display

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayOutputStream
import java.time.Duration
import app.lorsaza.calendar.stubs.CalendarHostRunner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The photos of a paired display (D17), each job in a class of its own (see PairedDisplay).
@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DisplaySlideshowTest : PairedDisplay() {
    @Test
    fun d17DownloadsTheDeliveredPhotosAndTheSlideshowShowsEachInTurnAfterIdle() {
        // Real photos, which the native graphics mode decodes as a device would.
        val names = listOf("beach", "forest", "harbour")
        val photos = names.mapIndexed { index, name ->
            val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF203040.toInt() * (index + 1)) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            backend.state.seedMedia(account.householdId, "$name.jpg", jpeg, listOf(device.id))
        }
        paired {
            // The receipt counts as ready only when the display's file has the stored SHA-256.
            synced { photos.all { backend.state.mediaDeliveryOf(device.id, it.id)?.status == "ready" } }
            // The player shows the photo itself, not a notice that the media needs attention.
            fun shown(name: String) = compose.onAllNodes(hasContentDescription(name) and hasAnyAncestor(hasTestTag("calendar-media-player"))).fetchSemanticsNodes().isNotEmpty()
            // The idle time (300 s) runs on the system clock, which the test moves; then each photo stays 10 s on the
            // composition's clock, which the test moves too.
            compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); names.any(::shown) }
            val seen = mutableSetOf<String>()
            compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); compose.mainClock.advanceTimeBy(4_000); seen += names.filter(::shown); seen.size == names.size }
        }
    }
}

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayMediaSettingsTest : PairedDisplay() {
    @Test
    fun d17TheDisplaysOwnPhotoSettingsAreSaved() {
        paired {
            openSettingsRow("Screensaver", group = "photos")
            compose.onAllNodesWithText("Screensaver").onLast().performClick()
            compose.onNode(isToggleable() and hasAnySibling(hasText("Enable idle screensaver"))).performScrollTo().performClick()
            compose.onNodeWithText("Save").performScrollTo().performClick()
            synced { backend.state.mediaScreenSettings(device.id)?.enabled == false }
        }
    }
}
