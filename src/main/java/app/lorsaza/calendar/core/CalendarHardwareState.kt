/*
 * Immutable snapshot of hardware setting state: saved and active default to 80, preview and actual
 * stay null until set, alongside status flags, capabilities and an error.
 */
package app.lorsaza.calendar.core

data class CalendarHardwareState(
    val saved: Int = 80,
    val preview: Int? = null,
    val active: Int = 80,
    val actual: Int? = null,
    val resting: Boolean = false,
    val level: String = "window",
    val applying: Boolean = false,
    val capabilities: CalendarHardwareCapabilities = CalendarHardwareCapabilities(),
    val error: String? = null,
    val pendingCloud: Boolean = false,
    val conflict: Boolean = false,
    val operation: Long = 0,
)
