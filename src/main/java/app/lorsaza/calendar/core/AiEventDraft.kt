package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/** Dates stay as strings. */
@Serializable
data class AiEventDraft(
    val title: String,
    val start: String,
    val end: String,
    val allDay: Boolean,
    val timeZone: String,
    val assumedDuration: Boolean,
    val startFold: String? = null,
    val endFold: String? = null,
)
