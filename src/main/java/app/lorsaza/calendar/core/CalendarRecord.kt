/*
 * Serializable calendar record whose householdId, kind, data and updatedAt go through the custom
 * serializers, so CalendarCompactJson.compact is applied to them on decode but not on encode.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The opt-in covers EncodeDefault; Mode.NEVER leaves eventInfo and systemNoteCode out of the
 * output whenever they hold their null default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CalendarRecord(
    val id: String,
    @Serializable(with = CalendarRecordStringSerializer::class)
    val householdId: String,
    @Serializable(with = CalendarRecordStringSerializer::class)
    val kind: String,
    @Serializable(with = CalendarRecordDataSerializer::class)
    val data: JsonObject,
    val revision: Long,
    val deleted: Boolean,
    @Serializable(with = CalendarRecordStringSerializer::class)
    val updatedAt: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val eventInfo: EventSeriesInfo? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val systemNoteCode: String? = null,
) {
    // An event's repeat rule while it repeats: data "repeat" with a frequency other than "none".
    val recurrence: JsonObject?
        get() = (data["repeat"] as? JsonObject)?.takeIf { (it["frequency"] as? JsonPrimitive)?.contentOrNull.let { f -> f != null && f != "none" } }

    // The external source an imported record names in its data, if any.
    val sourceId: String?
        get() = (data["sourceId"] as? JsonPrimitive)?.contentOrNull
}
