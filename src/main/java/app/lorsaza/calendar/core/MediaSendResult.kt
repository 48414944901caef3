/*
 * Serializable result naming a batch with its asset and device ids.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaSendResult(
    val batchId: String,
    val assetIds: List<String>,
    val deviceIds: List<String>,
)
