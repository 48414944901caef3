/*
 * Serializable reply giving a member's balance and revision number after an adjustment.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class AdjustmentResult(
  val memberId: String,
  val balance: Long,
  val revision: Long,
)
