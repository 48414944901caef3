/*
 * Saves the edited title and description through the manager, then adopts the returned record as
 * the new baseline.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

suspend fun updateMetadata(
    manager: CalendarMediaManager,
    asset: CalendarRecord,
    metadataRequest: String,
    baseRevision: MutableLongState,
    title: MutableState<String>,
    description: MutableState<String>,
    baseTitle: MutableState<String>,
    baseDescription: MutableState<String>,
) {
    var current = asset
    // Sends the edit against the stored base revision instead of the asset's own revision.
    current = current.copy(revision = baseRevision.longValue)
    val updated = manager.metadata(current, title.value, description.value, metadataRequest)

    // Baselines come from the returned record, and the edit fields are then reset to match them.
    baseRevision.longValue = updated.revision
    baseTitle.value = updated.photoTitle()
    // A missing or null description becomes an empty string.
    baseDescription.value = updated.data["description"]?.jsonPrimitive?.contentOrNull ?: ""
    title.value = baseTitle.value
    description.value = baseDescription.value
}
