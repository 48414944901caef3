/*
 * Serializable set of three boolean flags, one for each auth option.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CalendarAuthOptions(
    val email: Boolean,
    val apple: Boolean,
    val google: Boolean,
)
