package app.lorsaza.calendar.phone

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import app.lorsaza.calendar.stubs.CalendarHostRunner
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The phone from its start activity against the backend stand-in, which the tests of the phone's jobs share. */
@RunWith(CalendarHostRunner::class)
abstract class PhoneStartTest {
    protected val backend = CalendarBackendStandIn()
    protected val email = "ana@example.com"

    @get:Rule(order = 0) val server = object : ExternalResource() {
        override fun before() {
            backend.start()
            // The host starts the manifest's providers; WorkManager initializes itself in one of them.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.phone.androidx-startup")
        }
        override fun after() = backend.close()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Signs in with the code the stand-in mails, and waits until the sign-in screen is gone. */
    protected fun signIn() {
        requestCode()
        rule.onNode(hasText("Sign in")).performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Send code") or hasText("Sign in")).fetchSemanticsNodes().isEmpty() }
    }

    protected fun requestCode() {
        waitForText("Send code")
        rule.onNode(hasSetTextAction()).performTextInput(email)
        rule.onNode(hasText("Send code")).performClick()
        waitForText("Check your inbox")
    }

    private fun waitForText(text: String): SemanticsNodeInteraction {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasText(text))
    }
}
