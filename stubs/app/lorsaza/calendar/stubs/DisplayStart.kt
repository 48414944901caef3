// Stand-in for the wall display device: starts the display app (MainActivity) in Robolectric against the backend
// stand-in, prints the screen's text and writes target/display-start.png. Run: see README ("Starting the apps").
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.display.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayStart {
    @Test
    fun start() = AppStart.start(MainActivity::class.java, "app.lorsaza.calendar.display.androidx-startup", "target/display-start.png")
}
