/*
 * Serializable edit payload with new name and color, request id and expected version.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CalendarEditBody(
    val name: String,
    val color: String,
    val requestId: String,
    val expectedVersion: Long,
)
