/*
 * Serializable record of one playback: which asset and file, who played it, and when.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaHistoryItem(
    val id: String,
    val assetId: String,
    val actorId: String,
    val actorKind: String,
    val actorName: String,
    val playedAt: String,
    val filename: String
)
