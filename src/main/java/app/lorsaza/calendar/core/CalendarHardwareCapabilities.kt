/*
 * Holds which hardware features are available, defaulting to none, with a window backend and empty
 * firmware.
 */
package app.lorsaza.calendar.core

data class CalendarHardwareCapabilities(
    val brightness: Boolean = false,
    val wifi: Boolean = false,
    val clock: Boolean = false,
    val startup: Boolean = false,
    val driverReadback: Boolean = false,
    val backend: String = "window",
    val firmware: String = "",
)
