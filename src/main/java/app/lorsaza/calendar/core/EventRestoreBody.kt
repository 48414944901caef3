/*
 * Serializable request body restoring one recurrence at an expected revision.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class EventRestoreBody(
    val requestId: String,
    val expectedRevision: Long,
    val recurrenceDate: String,
)
