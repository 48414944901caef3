// The host's test runner: Robolectric, with OkHttp and its I/O library (okio) left uninstrumented. Robolectric's fake clock
// answers System.nanoTime() in instrumented code, and a Compose test advances that clock by whole frames while it
// waits, so okio's timeouts would fire in fake time and close a socket before the stand-in's reply arrives; OkHttp's
// task runner outlives a test and would read the next test's fake clock.
package app.lorsaza.calendar.stubs

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class CalendarHostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotInstrumentPackage("okio").doNotInstrumentPackage("okhttp3").build()
}
