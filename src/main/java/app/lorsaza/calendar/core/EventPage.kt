/*
 * Serializable page of occurrences with a revision; nextCursor is always encoded, as null when
 * absent.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EventPage(
    val items: List<Occurrence>,
    val revision: Long,
    @EncodeDefault
    val nextCursor: String? = null,
)
