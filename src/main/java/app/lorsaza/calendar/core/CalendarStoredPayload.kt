/*
 * Turns serializable values into stored strings and back: encode writes JSON through gzip and
 * Base64 and prefixes the text with a tag, while decode reads tagged text or falls back to parsing
 * plain JSON.
 */
package app.lorsaza.calendar.core

import android.util.Base64
import android.util.Base64InputStream
import android.util.Base64OutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import kotlin.text.Charsets
import kotlin.text.startsWith

internal object CalendarStoredPayload {
    private const val prefix = "gzip:v1:"

    /**
     * Closing the gzip stream in use also closes the Base64 stream, flushing the gzip trailer and
     * final Base64 characters before the buffer is read.
     */
    fun <T> encode(json: Json, serializer: KSerializer<T>, value: T): String =
        ByteArrayOutputStream().let { bytes ->
            GZIPOutputStream(Base64OutputStream(bytes, Base64.NO_WRAP)).use { gzip ->
                json.encodeToStream(serializer, value, gzip)
            }
            prefix + bytes.toString(Charsets.US_ASCII.name())
        }

    fun <T> decode(json: Json, serializer: KSerializer<T>, payload: String): T {
        // Payloads starting with '@' carry a 38-character header before the stored body.
        val start = if (payload.startsWith("@")) 38 else 0
        // Text without the tag at the expected offset is parsed as plain JSON, so untagged
        // payloads still decode.
        if (!payload.startsWith(prefix, start)) {
            return json.decodeFromString(serializer, payload.substring(start))
        }

        val encoded = payload
            .substring(start + prefix.length)
            .toByteArray(Charsets.US_ASCII)
        // Reverses encode: Base64 is decoded, then gunzipped, then parsed as JSON.
        return GZIPInputStream(Base64InputStream(ByteArrayInputStream(encoded), Base64.NO_WRAP)).use { gzip ->
            json.decodeFromStream(serializer, gzip)
        }
    }
}
