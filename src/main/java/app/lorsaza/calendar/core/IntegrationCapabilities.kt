/*
 * Serializable value object carrying four independent boolean flags, one per integration option.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class IntegrationCapabilities(val google: Boolean, val outlook: Boolean, val subscriptions: Boolean, val sandbox: Boolean)
