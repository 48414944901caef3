/*
 * Serializable entitlement of a household: whether a paid policy is active and the limits it sets.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class Entitlement(val policyActive: Boolean, val limits: BillingLimits)
