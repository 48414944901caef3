/*
 * Serializable request body pairing raw JSON event data with a from/to range.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Opt-in is required because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EventPreviewBody(
    val data: JsonObject,
    val from: String,
    val to: String,
    // Only written when set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val excludeSeriesId: String? = null
)
