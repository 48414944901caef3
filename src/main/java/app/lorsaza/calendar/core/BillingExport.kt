/*
 * Serializable bundle of one entitlement with its purchase summaries and exported support
 * authorizations.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class BillingExport(
    val entitlement: Entitlement,
    val purchases: List<PurchaseSummary>,
    val supportAuthorizations: List<SupportAuthorizationExport>,
)
