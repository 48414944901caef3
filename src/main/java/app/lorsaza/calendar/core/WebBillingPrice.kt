/*
 * Serializable price record whose numeric fields are Long integers, never floating point.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WebBillingPrice(
    val id: String,
    val period: String,
    val currency: String,
    val amountMinor: Long,
    val fractionDigits: Long,
)
