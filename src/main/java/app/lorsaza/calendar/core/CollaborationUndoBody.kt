/*
 * Serializable pair of a request id string and an expected Long revision, both required.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CollaborationUndoBody(
    val requestId: String,
    val expectedRevision: Long,
)
