/*
 * Holds one calendar source's identity, time zone, selection, availability and write flags as a
 * kotlinx-serializable record.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CalendarConnectionSourceExport(
    val id: String,
    @EncodeDefault val calendarId: String? = null,
    val name: String,
    val timeZone: String,
    val visibility: String,
    val selected: Boolean,
    val available: Boolean,
    val canWrite: Boolean,
    val writeEnabled: Boolean,
    @EncodeDefault val lastSyncedAt: String? = null
)
