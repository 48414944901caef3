/*
 * Serializable wrapper that pairs album data with its target id, a request id and an expected
 * revision number.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaAlbumMutation(
    val id: String,
    val requestId: String,
    val expectedRevision: Long,
    val data: MediaAlbumInput
)
