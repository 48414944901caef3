/*
 * Serializable record of one preview: its id, intent, digest, title, Long counts of created,
 * changed and skipped items, and its rows.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CollaborationPreview(
    val id: String,
    val intent: CollaborationIntent,
    val digest: String,
    val title: String,
    val createdCount: Long,
    val changedCount: Long,
    val skippedCount: Long,
    val rows: List<CollaborationPreviewRow>,
)
