/*
 * Bundles media uploads, cache entries, raw JSON receipts and drafts, keyed maps, an optional
 * manifest and a version into one serializable value.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so decoding JSON that omits a field gives an empty collection,
 * null or zero.
 */
@Serializable
data class CalendarMediaDisk(
    val uploads: List<CalendarMediaUpload> = emptyList(),
    val cache: List<CalendarMediaCache> = emptyList(),
    val receipts: List<JsonObject> = emptyList(),
    val manifest: MediaManifest? = null,
    val drafts: Map<String, JsonObject> = emptyMap(),
    val reported: Map<String, String> = emptyMap(),
    val playback: Map<String, CalendarMediaPlaybackState> = emptyMap(),
    val covers: Map<String, String> = emptyMap(),
    val appliedMediaVersion: Long = 0,
)
