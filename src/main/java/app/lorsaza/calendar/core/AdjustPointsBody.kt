/*
 * Serializable payload asking to change one member's points by an amount, with a request id and
 * reason.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class AdjustPointsBody(
  val requestId: String,
  val memberId: String,
  val amount: Long,
  val reason: String,
)
