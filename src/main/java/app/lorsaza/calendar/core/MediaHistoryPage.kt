/*
 * Serializable page of history items, carrying a nullable cursor string that defaults to null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental, hence this opt-in.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MediaHistoryPage(
    val items: List<MediaHistoryItem>,
    // Always written, even when null.
    @EncodeDefault
    val nextCursor: String? = null
)
