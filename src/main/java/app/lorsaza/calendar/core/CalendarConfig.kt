/*
 * Models a calendar configuration as a serializable data class that groups auth options,
 * capabilities and a poll interval, with two optional sections.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The opt-in is needed because EncodeDefault is experimental API. Mode.NEVER drops those
 * properties while they equal their null defaults, even if the Json instance enables
 * encodeDefaults.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CalendarConfig(
    val product: String,
    val schemaVersion: Long,
    val local: Boolean,
    val auth: CalendarAuthOptions,
    val capabilities: CalendarCapabilities,
    val pollIntervalSeconds: Long,
    // Left out of the encoded output when null
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val integrations: IntegrationCapabilities? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val reminders: JsonObject? = null
)
