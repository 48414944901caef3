/*
 * Switches the calendar hardware to automatic time by passing true to its setter.
 */
package app.lorsaza.calendar.core

suspend fun setAutomaticTime(hardware: CalendarDisplayHardware) {
    hardware.call { it.setAutomaticTime(true) }
}
