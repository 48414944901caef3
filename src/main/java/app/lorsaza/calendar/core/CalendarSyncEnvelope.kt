/*
 * Wraps a SyncPage under a data field for serialization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
private data class CalendarSyncEnvelope(val data: SyncPage)
