/*
 * Serializable result tying one device's media settings to a version number.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaDeviceSettingsResult(val deviceId: String, val version: Long, val settings: MediaSettings)
