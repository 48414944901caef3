/*
 * Holds a single confirm string that kotlinx.serialization can encode and decode.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DeleteCalendarBody(val confirm: String)
