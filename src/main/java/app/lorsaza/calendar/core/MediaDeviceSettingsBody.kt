/*
 * Serializable request body carrying media settings, a request id and an expected version number.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaDeviceSettingsBody(
    val requestId: String,
    val expectedVersion: Long,
    val settings: MediaSettings,
)
