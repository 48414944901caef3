/*
 * Converts the entered local date-time, read in the entered zone, to epoch milliseconds and sends
 * both to the hardware clock.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState

import java.time.LocalDateTime
import java.time.ZoneId

suspend fun setCalendarClock(
    hardware: CalendarDisplayHardware,
    dateState: MutableState<String>,
    zoneState: MutableState<String>,
) {
    // Parse errors throw here, before any hardware call.
    val millis = LocalDateTime.parse(dateState.value)
        .atZone(ZoneId.of(zoneState.value))
        .toInstant()
        .toEpochMilli()
    hardware.call { it.setClock(millis, zoneState.value) }
}
