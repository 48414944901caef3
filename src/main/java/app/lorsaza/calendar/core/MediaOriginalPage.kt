/*
 * Serializable page of media original items, with a nullable cursor string and stored, reserved
 * and limit byte counts.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is an experimental kotlinx.serialization API, so this opt-in is needed to use it.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MediaOriginalPage(
    val items: List<MediaOriginalItem>,
    // Always written, even when null
    @EncodeDefault
    val nextCursor: String? = null,
    val storedBytes: Long,
    val reservedBytes: Long,
    val limitBytes: Long,
)
