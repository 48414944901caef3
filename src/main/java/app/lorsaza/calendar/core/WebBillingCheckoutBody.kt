/*
 * Serializable payload for one checkout request, priced by currency and amountMinor.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WebBillingCheckoutBody(
    val requestId: String,
    val productId: String,
    val currency: String,
    val amountMinor: Long,
)
