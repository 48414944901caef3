/*
 * Serializable value pairing a calendar user's id with their email address.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CalendarUser(
    val id: String,
    val email: String,
)
