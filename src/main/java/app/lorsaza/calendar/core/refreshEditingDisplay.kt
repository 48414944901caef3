/*
 * Reloads the device's manifest from the manager and publishes it to Compose state.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState

suspend fun refreshEditingDisplay(
    manager: CalendarMediaManager,
    item: MediaDeliveryItem,
    state: MutableState<MediaManifest?>,
) {
    state.value = manager.manifest(item.deviceId)
}
