/*
 * Serializable record of used, reserved and limit byte counts, plus a product label.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaUsage(
    val usedBytes: Long,
    val reservedBytes: Long,
    val limitBytes: Long,
    val product: String,
)
