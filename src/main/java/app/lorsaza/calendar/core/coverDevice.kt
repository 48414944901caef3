/*
 * Same cover call as coverSelected, but no selection is consulted.
 */
package app.lorsaza.calendar.core

// Sets the device cover to none
private suspend fun coverDevice(
    manager: CalendarMediaManager,
    device: CalendarDevice
) {
    manager.cover(
        device.id,
        null
    )
}
