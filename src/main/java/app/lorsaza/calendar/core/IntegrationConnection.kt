/*
 * Holds one serializable record of a household's connection to a provider, with its status,
 * version, sync times, last error, date window and calendars, plus a readOnly and a canManage
 * flag.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is marked experimental in kotlinx.serialization.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class IntegrationConnection(
    val id: String,
    val householdId: String,
    val provider: String,
    val name: String,
    val status: String,
    val readOnly: Boolean,
    val version: Long,
    // Optional fields are always written, even when they hold their null default.
    @EncodeDefault val lastSyncedAt: String? = null,
    @EncodeDefault val lastAttemptAt: String? = null,
    val nextSyncAt: String,
    @EncodeDefault val errorCode: String? = null,
    @EncodeDefault val errorMessage: String? = null,
    @EncodeDefault val windowFrom: String? = null,
    @EncodeDefault val windowThrough: String? = null,
    val calendars: List<IntegrationCalendar>,
    val canManage: Boolean,
)
