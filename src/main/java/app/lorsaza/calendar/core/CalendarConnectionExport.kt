/*
 * Holds one calendar connection as a flat kotlinx.serialization record, with timestamps kept as
 * strings and its sources nested as their own export records.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CalendarConnectionExport(
    val id: String,
    val ownerMemberId: String,
    val provider: String,
    val name: String,
    val status: String,
    val version: Long,
    val createdAt: String,
    // Written out even when null, so exports always carry both timestamps.
    @EncodeDefault
    val lastSyncedAt: String? = null,
    @EncodeDefault
    val lastAttemptAt: String? = null,
    val writeAuthorized: Boolean,
    val ownedByExporter: Boolean,
    val sources: List<CalendarConnectionSourceExport>,
)
