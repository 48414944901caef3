/*
 * Defines an immutable, kotlinx-serializable record with three string fields and two long values.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CalendarMediaCache(
    val id: String,
    val variant: String,
    val checksum: String,
    val bytes: Long,
    val used: Long,
)
