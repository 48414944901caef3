/*
 * Serializable payload pairing a request id with a provider's purchase token.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseProofBody(
    val requestId: String,
    val provider: String,
    val token: String,
)
