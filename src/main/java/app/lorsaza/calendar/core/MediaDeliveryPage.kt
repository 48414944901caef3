/*
 * Serializable page of media delivery items, plus an optional cursor that defaults to null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental in kotlinx.serialization.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MediaDeliveryPage(
    val items: List<MediaDeliveryItem>,
    // Always written, even when null.
    @EncodeDefault
    val nextCursor: String? = null,
)
