/*
 * Serializable page that pairs a list of MediaSentItem values with an optional nextCursor string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is marked experimental.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MediaSentPage(
    val items: List<MediaSentItem>,
    // Always written, even when null
    @EncodeDefault
    val nextCursor: String? = null,
)
