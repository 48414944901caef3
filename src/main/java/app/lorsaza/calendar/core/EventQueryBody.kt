/*
 * Serializable request body selecting events between from and to, with optional filters and
 * cursor-based paging.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class EventQueryBody(
    val from: String,
    val to: String,
    val calendarIds: List<String>? = null,
    val memberIds: List<String>? = null,
    val query: String? = null,
    val cursor: String? = null,
    val limit: Long? = null,
)
