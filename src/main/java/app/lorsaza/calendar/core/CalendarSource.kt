/*
 * Describes one household calendar as a serializable record with display, ownership, versioning
 * and sync-status fields.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * sourceId and sourceVersion are encoded even when null, while integrationStatus is left out
 * whenever it is null.
 */
@Serializable
data class CalendarSource(
    val id: String,
    val householdId: String,
    val name: String,
    val color: String,
    val kind: String,
    val readOnly: Boolean,
    val isDefault: Boolean,
    @EncodeDefault
    val sourceId: String? = null,
    @EncodeDefault
    val sourceVersion: String? = null,
    val version: Long,
    val deleted: Boolean,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val integrationStatus: String? = null,
    val lastSyncedAt: String? = null,
    val integrationError: String? = null,
)
