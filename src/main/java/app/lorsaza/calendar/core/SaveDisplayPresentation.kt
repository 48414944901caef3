/*
 * Saves an asset's display presentation for the manifest's device using a fresh random request id,
 * then clears the manifest being edited.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun saveDisplayPresentation(
    manager: CalendarMediaManager,
    manifest: MediaManifest,
    asset: CalendarRecord,
    version: Long,
    fit: String,
    x: Double,
    y: Double,
    inherit: Boolean,
    caption: String?,
    editingDisplay: MutableState<MediaManifest?>,
) {
    manager.presentation(manifest.deviceId, asset.id, version, fit, x, y, UUID.randomUUID().toString(), inherit, caption)
    editingDisplay.value = null
}
