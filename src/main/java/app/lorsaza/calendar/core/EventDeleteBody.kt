/*
 * Serializable body for deleting an event, carrying a request id, the expected revision and the
 * scope.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault belongs to the experimental kotlinx.serialization
 * API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EventDeleteBody(
    val requestId: String,
    val expectedRevision: Long,
    val scope: String,
    // Left out of the output while null, whatever the encoder's defaults setting.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val recurrenceDate: String? = null,
)
