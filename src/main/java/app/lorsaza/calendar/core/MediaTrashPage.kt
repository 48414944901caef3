/*
 * Serializable page of trashed media items with a cursor for the next page.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Required because EncodeDefault is experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MediaTrashPage(
    val items: List<MediaTrashItem>,
    // Always written, even when null, so clients can detect the last page.
    @EncodeDefault
    val nextCursor: String? = null,
)
