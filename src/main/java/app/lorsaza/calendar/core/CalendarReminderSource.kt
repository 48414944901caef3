/*
 * Plain serializable record pairing event identifiers, start text, title, time zone and minute
 * values.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * Start and timeZone stay raw strings; nothing here parses or validates them.
 */
@Serializable
data class CalendarReminderSource(
    val id: String,
    val seriesId: String,
    val start: String,
    val allDay: Boolean,
    val title: String,
    val timeZone: String,
    val minutes: List<Int>,
)
