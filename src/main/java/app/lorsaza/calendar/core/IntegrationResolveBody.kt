/*
 * Serializable body carrying a request id, the revision it expects, and a choice string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class IntegrationResolveBody(
    val requestId: String,
    val expectedRevision: Long,
    val choice: String,
)
