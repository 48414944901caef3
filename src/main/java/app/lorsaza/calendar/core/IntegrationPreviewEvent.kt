/*
 * Serializable preview entry with an event's title, start as plain text, and all-day flag.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class IntegrationPreviewEvent(
    val title: String,
    val start: String,
    val allDay: Boolean,
)
