// Stand-in for the phone device: starts the phone app (app.lorsaza.calendar.phone.MainActivity) in Robolectric
// against the backend stand-in, prints the screen's text and writes target/phone-start.png. Run: see README.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.phone.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStart {
    @Test
    fun start() = AppStart.start(MainActivity::class.java, "app.lorsaza.calendar.phone.androidx-startup", "target/phone-start.png")
}
