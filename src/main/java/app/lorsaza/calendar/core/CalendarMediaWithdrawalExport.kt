/*
 * Serializable record carrying only a device id and an asset id, with no batch or time fields.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CalendarMediaWithdrawalExport(
    val deviceId: String,
    val assetId: String,
)
