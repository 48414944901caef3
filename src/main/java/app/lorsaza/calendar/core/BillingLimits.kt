/*
 * Serializable plan limits: display and external-connection counts, plus two feature flags.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
public data class BillingLimits(
    val displays: Long,
    val externalConnections: Long,
    val customDashboard: Boolean,
    val advancedAutomation: Boolean,
)
