/*
 * Serializable body that sets a task's completed flag against an expected revision.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class TaskCompletionBody(
    val requestId: String,
    val expectedRevision: Long,
    val completed: Boolean,
)
