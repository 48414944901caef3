/*
 * Serializable record of one managed device: its configuration, settings and applied version
 * counters, presence state and free-form JSON health data.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The opt-in is required because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ManagedDevice(
    val id: String,
    val configuration: DeviceConfiguration,
    val settingsVersion: Long,
    val appliedVersion: Long,
    // Always written, even when null.
    @EncodeDefault
    val lastSeenAt: String? = null,
    val online: Boolean,
    val health: JsonObject,
)
