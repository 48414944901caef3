/*
 * Holds one integration calendar for kotlinx.serialization, where the sync and error fields always
 * appear in output, even as null, while the watch fields follow the format's encodeDefaults
 * setting.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class IntegrationCalendar(
    val id: String,
    val name: String,
    val timeZone: String,
    val canWrite: Boolean,
    val readOnly: Boolean,
    val selected: Boolean,
    val available: Boolean,
    // Always written, even when null
    @EncodeDefault
    val calendarId: String? = null,
    @EncodeDefault
    val lastSyncedAt: String? = null,
    @EncodeDefault
    val errorCode: String? = null,
    @EncodeDefault
    val errorMessage: String? = null,
    val visibility: String,
    val watchExpiresAt: String? = null,
    val watchError: String? = null
)
