/*
 * Serializable body carrying a new calendar's name, color and request identifier.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CalendarCreateBody(
    val name: String,
    val color: String,
    val requestId: String
)
