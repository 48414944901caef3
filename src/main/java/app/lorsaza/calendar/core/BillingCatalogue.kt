/*
 * Serializable billing setup holding a version, an environment, limits for the free and plus
 * tiers, and the products.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class BillingCatalogue(
    val version: Long,
    val environment: String,
    val free: BillingLimits,
    val plus: BillingLimits,
    val products: List<BillingProduct>,
)
