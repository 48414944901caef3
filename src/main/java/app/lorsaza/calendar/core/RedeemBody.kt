/*
 * Serializable body pairing a request id with a member id.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class RedeemBody(val requestId: String, val memberId: String)
