/*
 * Sets a device's cover to a selected media id, or null when nothing is selected.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState

private suspend fun coverSelected(
    manager: CalendarMediaManager,
    device: CalendarDevice,
    selectedState: MutableState<Set<String>>
) {
    // With several ids selected, the set's iteration order decides which one becomes the cover.
    val mediaId = selectedState.value.firstOrNull()
    manager.cover(
        device.id,
        mediaId
    )
}
