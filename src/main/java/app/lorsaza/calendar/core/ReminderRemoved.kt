/*
 * Serializable result holding a single ok flag for a reminder removal.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class ReminderRemoved(
    val ok: Boolean,
)
