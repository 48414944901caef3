/*
 * Serializable request body that pairs a keep flag with a request id and an expected revision.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaOriginalKeepBody(
    val requestId: String,
    val expectedRevision: Long,
    val keep: Boolean,
)
