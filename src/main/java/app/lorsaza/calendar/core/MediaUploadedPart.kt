/*
 * Serializable record that pairs a part number with its byte count.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadedPart(
    val partNumber: Long,
    val bytes: Long,
)
