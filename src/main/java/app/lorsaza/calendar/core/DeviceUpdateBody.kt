/*
 * Serializable update request pairing a configuration patch with a request id and expected
 * version.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DeviceUpdateBody(
    val requestId: String,
    val expectedVersion: Long,
    val configuration: DeviceConfigurationPatch
)
