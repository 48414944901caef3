/*
 * Fetches the media manifest for a device by its id and stores it in caller-owned state, replacing
 * any earlier manifest.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState

import java.util.UUID

internal suspend fun loadDeviceManifest(
    manager: CalendarMediaManager,
    device: CalendarDevice,
    deviceState: MutableState<Pair<MediaManifest, String>?>
) {
    val manifest = manager.manifest(
        device.id
    )
    // A fresh random tag makes each load a distinct state value
    deviceState.value = manifest to UUID.randomUUID().toString()
}
