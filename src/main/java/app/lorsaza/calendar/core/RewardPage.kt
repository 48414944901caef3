/*
 * Pairs a page of calendar records with an optional next cursor, which decodes as null when absent
 * because of its default.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RewardPage(
    val items: List<CalendarRecord>,
    // Always written, even when null.
    @EncodeDefault
    val next: RewardCursor? = null,
)
