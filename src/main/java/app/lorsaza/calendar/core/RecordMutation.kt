/*
 * Serializable update for one record: request id, record id, expected revision and a JSON data
 * object, plus an optional classification.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * All fields except classification must be present when decoding.
 */
@Serializable
data class RecordMutation(
    val requestId: String,
    val id: String,
    val expectedRevision: Long,
    val data: JsonObject,
    /** Left out of the encoded output when null. */
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val classification: ClassificationIntent? = null,
)
