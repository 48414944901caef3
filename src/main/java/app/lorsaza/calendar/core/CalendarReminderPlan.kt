/*
 * Holds one serializable reminder record linking household, series and occurrence ids with its
 * time, title, sound and display settings.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * When omitted, quietTimeZone copies timeZone, while parentId, locale and twelve stay null.
 */
@Serializable
data class CalendarReminderPlan(
    val id: String,
    val householdId: String,
    val seriesId: String,
    val occurrenceId: String,
    val at: Long,
    val start: String,
    val title: String,
    val timeZone: String,
    val sound: String,
    val parentId: String? = null,
    val quietTimeZone: String = timeZone,
    val locale: String? = null,
    val twelve: Boolean? = null,
)
