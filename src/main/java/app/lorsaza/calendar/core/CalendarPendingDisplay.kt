/*
 * Serializable pair of code and name, both required when decoding.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CalendarPendingDisplay(
    val code: String,
    val name: String,
)
