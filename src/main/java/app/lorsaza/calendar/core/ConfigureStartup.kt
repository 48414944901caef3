/*
 * Forwards a startup-configuration request to the calendar hardware through its call wrapper.
 */
package app.lorsaza.calendar.core

suspend fun configureStartup(hardware: CalendarDisplayHardware) {
    hardware.call { it.configureStartup() }
}
