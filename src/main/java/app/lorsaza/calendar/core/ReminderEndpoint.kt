/*
 * Holds one reminder endpoint as a serializable record of id, platform, preferences, version and
 * transport status.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Opt-in is required because EncodeDefault, used on two fields below, is experimental
 * kotlinx.serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ReminderEndpoint(
    val id: String,
    val platform: String,
    val preferences: ReminderPreferences,
    val version: Long,
    // Always written, even when null.
    @EncodeDefault
    val localThrough: String? = null,
    val transportStatus: String,
    // Written only when set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val locale: String? = null,
)
