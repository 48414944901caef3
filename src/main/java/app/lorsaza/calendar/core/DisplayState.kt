/*
 * Serializable snapshot of one display: configuration, settings and applied versions, online flag,
 * raw health JSON, household, locale, time zone and scopes.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only lastSeenAt has a default, so decoding fails if any other field is absent.
 */
@Serializable
data class DisplayState(
    val id: String,
    val configuration: DeviceConfiguration,
    val settingsVersion: Long,
    val appliedVersion: Long,
    val lastSeenAt: String? = null,
    val online: Boolean,
    val health: JsonObject,
    val householdId: String,
    val householdName: String,
    val locale: String,
    val timeZone: String,
    val scopes: List<String>,
    val updateToken: String? = null,
    val extras: JsonObject = JsonObject(emptyMap()),
)
