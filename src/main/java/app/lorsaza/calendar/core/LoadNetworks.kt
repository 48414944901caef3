/*
 * Fetches the network names and the connected network from the hardware into Compose state.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState

suspend fun loadNetworks(
    hardware: CalendarDisplayHardware,
    namesState: MutableState<List<String>>,
    connectedState: MutableState<String>,
) {
    val result = hardware.call { it.networks() }
    // Missing keys become an empty list or an empty string.
    namesState.value = result.getStringArrayList("networks") ?: emptyList()
    connectedState.value = result.getString("connected").orEmpty()
}
