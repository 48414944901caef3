// Stand-in for the device that hosts an app: Robolectric launches the app's real start activity against the
// backend stand-in, lets it run, prints the screen's text (semantics tree) and writes a PNG of the window.
package app.lorsaza.calendar.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object AppStart {
    fun <T : Activity> start(activity: Class<T>, startupAuthority: String, png: String, seconds: Long = 5) {
        CalendarBackendStandIn().start().use {
            // A device starts the manifest's providers before the activity; WorkManager initializes in one.
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, startupAuthority)
            val controller = Robolectric.buildActivity(activity).setup()
            repeat(seconds.toInt() * 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            val window = controller.get().window.decorView
            println(screenText(window).joinToString("\n"))
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            File(png).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen written to $png")
            controller.pause().stop().destroy()
        }
    }

    // The text and content descriptions of every node, in drawing order.
    fun screenText(view: View): List<String> = when (view) {
        is ViewRootForTest -> walk(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun walk(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        ).filter { it.isNotBlank() } + node.children.flatMap(::walk)
}
