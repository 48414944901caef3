/*
 * Serializer for a record's JSON object payload: it writes the object as JsonObject's own
 * serializer does, and on reading passes the decoded object through CalendarCompactJson.compact.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

object CalendarRecordDataSerializer : KSerializer<JsonObject> {
    private val delegate = JsonObject.serializer()

    /**
     * Reusing the delegate's descriptor keeps the wire shape identical to a plain JsonObject
     * field.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: JsonObject) {
        delegate.serialize(encoder, value)
    }

    /**
     * Compaction runs only here, so a value read and written again has had compact applied to it
     * once.
     */
    override fun deserialize(decoder: Decoder): JsonObject =
        CalendarCompactJson.compact(delegate.deserialize(decoder))
}
