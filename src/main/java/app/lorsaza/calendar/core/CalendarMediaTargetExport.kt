/*
 * Serializable record linking a device and an asset to a batch position and a send time, with the
 * time held as a string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CalendarMediaTargetExport(
    val deviceId: String,
    val assetId: String,
    val batchId: String,
    val batchIndex: Long,
    val sentAt: String,
)
