/*
 * Serializable pair of id and intent, the two fields it shares with CollaborationPreview.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CollaborationPreviewBody(
    val id: String,
    val intent: CollaborationIntent,
)
