/*
 * Holds one serializable media upload record: file metadata, progress, state, error, target
 * devices, batch position and album, with fresh random UUIDs and the current instant as defaults.
 */
package app.lorsaza.calendar.core

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each construction without explicit values draws new UUIDs for every id field. When decoding, a
 * missing defaulted field gets a freshly generated value, so an absent id becomes a new UUID
 * rather than an error.
 */
@Serializable
data class CalendarMediaUpload(
    val id: String = UUID.randomUUID().toString(),
    val filename: String,
    val mime: String,
    val bytes: Long,
    val checksum: String,
    val begin: String = UUID.randomUUID().toString(),
    val complete: String = UUID.randomUUID().toString(),
    val cancel: String = UUID.randomUUID().toString(),
    val state: String = "queued",
    val uploaded: Long = 0,
    val error: String? = null,
    val sourceUri: String? = null,
    val deviceIds: List<String> = emptyList(),
    val batchId: String = UUID.randomUUID().toString(),
    val batchIndex: Int = 0,
    val sendRequest: String = UUID.randomUUID().toString(),
    val sent: Boolean = false,
    val albumId: String? = null,
    val createdAt: String = Instant.now().toString(),
)
