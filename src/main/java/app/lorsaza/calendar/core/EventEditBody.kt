/*
 * Defines a kotlinx.serialization body for an event edit request: required request, revision and
 * scope fields, a raw JsonObject payload, and optional fields encoded only when set.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * EncodeDefault needs this opt-in; with Mode.NEVER, any optional field still at its null default
 * is left out of the encoded JSON rather than written as null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EventEditBody(
    val requestId: String,
    val expectedRevision: Long,
    val scope: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val recurrenceDate: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val newSeriesId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val resetExceptions: Boolean? = null,
    val data: JsonObject,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val countMode: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val classification: ClassificationIntent? = null,
)
