/*
 * String serializer for record fields: it writes the string as is, and on reading sends the
 * decoded string through CalendarCompactJson.compact before returning it.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object CalendarRecordStringSerializer : KSerializer<String> {
    /**
     * Declared as a primitive string, so formats encode the field as a plain string value.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("CalendarRecordString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }

    /**
     * Only decoding is changed; serialize writes the given string without any compaction.
     */
    override fun deserialize(decoder: Decoder): String =
        CalendarCompactJson.compact(decoder.decodeString())
}
