/*
 * Bundles entitlement, catalogue, manage permission and purchases into one serializable value,
 * with a flag saying whether more purchases exist.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class BillingState(
    val entitlement: Entitlement,
    val catalog: BillingCatalogue,
    val canManage: Boolean,
    val purchases: List<PurchaseSummary>,
    val hasMorePurchases: Boolean,
)
