/*
 * Serializable snapshot of one purchase's status; state and timestamps stay plain strings, so no
 * parsing or validation happens here.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseSummary(
    val id: String,
    val provider: String,
    val environment: String,
    val productId: String,
    val period: String,
    val state: String,
    val startsAt: String,
    val expiresAt: String,
    val cancelAtPeriodEnd: Boolean,
    val verifiedAt: String,
    val acknowledgementPending: Boolean,
)
