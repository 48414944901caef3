/*
 * Serializable bundle of integration connections, their capabilities and an unlocked flag.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class IntegrationList(
    val connections: List<IntegrationConnection>,
    val capabilities: IntegrationCapabilities,
    val unlocked: Boolean,
)
