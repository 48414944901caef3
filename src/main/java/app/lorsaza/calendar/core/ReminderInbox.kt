/*
 * Pairs one reminder endpoint with its list of deliveries for serialization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class ReminderInbox(
    val endpoint: ReminderEndpoint,
    val deliveries: List<ReminderDelivery>,
)
