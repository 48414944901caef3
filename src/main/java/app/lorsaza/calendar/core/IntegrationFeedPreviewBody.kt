/*
 * Serializable body that carries a single url string as its only field.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class IntegrationFeedPreviewBody(
    val url: String,
)
