/*
 * Serializable record tying a series id and date to a cancelled flag, JSON patch and revision.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class EventException(
    val seriesId: String,
    val recurrenceDate: String,
    val cancelled: Boolean,
    val patch: JsonObject,
    val revision: Long,
)
