/*
 * Serializable result that wraps one boolean flag reporting whether disconnecting succeeded.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class IntegrationDisconnectResult(val disconnected: Boolean)
