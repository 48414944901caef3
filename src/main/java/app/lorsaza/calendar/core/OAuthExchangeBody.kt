/*
 * Serializable body of three strings, none defaulted, so decoding fails if any is missing.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class OAuthExchangeBody(
  val code: String,
  val verifier: String,
  val attemptId: String,
)
