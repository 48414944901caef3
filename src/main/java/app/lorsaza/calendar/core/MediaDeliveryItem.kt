/*
 * Serializable per-device, per-asset delivery record; status, error code and timestamp stay plain
 * strings, unparsed here.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaDeliveryItem(
    val deviceId: String,
    val assetId: String,
    val manifestVersion: Long,
    val status: String,
    val errorCode: String,
    val updatedAt: String,
    val deviceName: String,
)
