/*
 * Serializable feed summary: event count, event list, window bounds as strings, and read-only
 * flag.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class IntegrationFeedPreview(
    val eventCount: Long,
    val events: List<IntegrationPreviewEvent>,
    val windowFrom: String,
    val windowThrough: String,
    val readOnly: Boolean,
)
