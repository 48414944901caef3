/*
 * Sends the entered network name and password to the hardware, then updates the form state.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState

suspend fun connectCalendarNetwork(
    hardware: CalendarDisplayHardware,
    ssidState: MutableState<String>,
    passwordState: MutableState<String>,
    connectedState: MutableState<String>,
) {
    hardware.call { it.connectNetwork(ssidState.value, passwordState.value) }
    // Skipped if the call throws, leaving the password in place.
    passwordState.value = ""
    connectedState.value = calendarText("Connecting…")
}
