/*
 * Carries a feed's url, name and request id as a kotlinx-serializable payload.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class IntegrationFeedBody(
    val url: String,
    val name: String,
    val requestId: String,
)
