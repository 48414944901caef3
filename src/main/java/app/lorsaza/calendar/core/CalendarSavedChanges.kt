/*
 * Serializable bundle of queued local operations and drafts; every field has a default, so absent
 * keys decode as empty lists or null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
internal data class CalendarSavedChanges(
    val outbox: List<LocalOperation> = emptyList(),
    val drafts: List<CalendarDraft> = emptyList(),
    val presentationDraft: PresentationDraft? = null,
    val weatherPlaceDraft: WeatherPlaceDraft? = null
)
