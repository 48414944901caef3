/*
 * Serializable record pairing a reward and member with a balance and revision.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class RedemptionResult(
    val rewardId: String,
    val memberId: String,
    val balance: Long,
    val revision: Long,
)
