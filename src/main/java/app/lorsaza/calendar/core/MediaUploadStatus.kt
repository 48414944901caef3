/*
 * Holds a serializable snapshot of one media upload's progress, including its uploaded parts, byte
 * counts and revision.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * With EncodeDefault, errorCode is written even when null, while a null albumAssignment is omitted
 * unless the Json encodes defaults.
 */
@Serializable
data class MediaUploadStatus(
    val id: String,
    val state: String,
    val filename: String,
    val mime: String,
    val bytes: Long,
    val checksum: String,
    val chunkBytes: Long,
    val uploadedBytes: Long,
    val parts: List<MediaUploadedPart>,
    val transport: String,
    @EncodeDefault
    val errorCode: String? = null,
    val revision: Long,
    val albumAssignment: String? = null
)
