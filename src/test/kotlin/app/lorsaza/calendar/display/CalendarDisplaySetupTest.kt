package app.lorsaza.calendar.display

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import app.lorsaza.calendar.core.CalendarModel
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Job D1 and D4 through the setup composable: skip is remembered, and the local calendar browses dates.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CalendarDisplaySetupTest {
    // Every Compose root on screen, the activity's and any open popup's.
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return WindowManagerGlobal.getInstance().windowViews.mapNotNull(::find).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }
    private fun tagged(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    private fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
    // As the Compose test rule does before it reads the tree: run what is due, then lay out.
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        WindowManagerGlobal.getInstance().windowViews.mapNotNull(::find).forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun click(node: SemanticsNode?) {
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }
    private fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    @Test
    fun skipIsRememberedAndTheLocalCalendarBrowsesDates() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        val model = CalendarModel(application)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // An open menu's popup polls its position on every frame, an infinite animation; as under
        // the Compose test rule, such animations are not run here, so idle() can settle.
        val context = AndroidUiDispatcher.Main + object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
        }
        val recomposer = Recomposer(context)
        CoroutineScope(context).launch { recomposer.runRecomposeAndApplyChanges() }
        activity.setContentView(ComposeView(activity).apply {
            setParentCompositionContext(recomposer)
            setContent {
                val state by model.state.collectAsState()
                CalendarDisplaySetup(model, state, Instant.parse("2026-03-04T10:15:00Z"))
            }
        })
        settle()

        assertTrue(texts().contains("Connect a calendar display"))
        assertTrue(tagged("calendar.display.setup.connect") != null)
        click(tagged("calendar.display.skip"))
        assertTrue(application.getSharedPreferences("calendar-display-setup", Context.MODE_PRIVATE).getBoolean("skipped", false))
        assertTrue(tagged("calendar.display.header") != null)
        assertTrue(tagged("calendar.display.timeline") != null)

        click(tagged("calendar.display.view"))
        click(nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == "Month" } == true })
        // The month grid: 42 cells, each described as "Select <date>".
        assertEquals(42, nodes().count { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d.startsWith("Select ") } == true })

        click(tagged("calendar.display.nav.settings"))
        assertTrue(tagged("calendar.display.connect") != null)
    }
}
