/*
 * Serializable description of one event change: the affected record, a scope string and the event
 * exceptions are required, while a spawned record is optional and defaults to null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EventChange(
    val record: CalendarRecord,
    // Written only when set, regardless of the format's encodeDefaults setting
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val spawned: CalendarRecord? = null,
    val scope: String,
    val eventExceptions: List<EventException>,
)
