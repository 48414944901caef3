/*
 * Serializable device status record holding attempted and applied versions, error text, app and
 * SDK versions, dimensions, last synced revision, free storage and optional hardware details.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Opt-in is required because EncodeDefault belongs to the experimental kotlinx.serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DeviceHeartbeat(
    val attemptedVersion: Long,
    val appliedVersion: Long,
    val error: String,
    val appVersion: String,
    val androidSdk: Long,
    val width: Long,
    val height: Long,
    val lastSyncedRevision: Long,
    val freeStorageMB: Long,
    // Left out of the encoded output when null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val hardware: JsonObject? = null,
)
