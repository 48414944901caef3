/*
 * Describes a file about to be uploaded: its name, type, size and checksum.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without albumId, which then defaults to null.
 */
@Serializable
data class MediaUploadBegin(
    val requestId: String,
    val id: String,
    val filename: String,
    val mime: String,
    val bytes: Long,
    val checksum: String,
    val albumId: String? = null,
)
