/*
 * Serializable request body carrying an intent, ids and an expected digest.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CollaborationApplyBody(
    val id: String,
    val intent: CollaborationIntent,
    val requestId: String,
    val expectedDigest: String,
)
