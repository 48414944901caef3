/*
 * Serializable pairing of an event uid with its raw, untyped JSON data.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ICSPreviewEvent(
    val uid: String,
    val data: JsonObject,
)
