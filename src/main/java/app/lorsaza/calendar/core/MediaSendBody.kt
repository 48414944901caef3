/*
 * Serializable payload sending a batch of asset ids to listed device ids.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaSendBody(
    val requestId: String,
    val batchId: String,
    val batchIndex: Long,
    val assetIds: List<String>,
    val deviceIds: List<String>,
)
