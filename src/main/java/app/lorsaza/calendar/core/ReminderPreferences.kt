/*
 * Holds reminder settings, including a quiet-hours window, as a serializable value.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * Times are plain strings with no format check here.
 */
@Serializable
data class ReminderPreferences(
    val enabled: Boolean,
    val sound: String,
    val allDayTime: String,
    val quietEnabled: Boolean,
    val quietStart: String,
    val quietEnd: String,
)
