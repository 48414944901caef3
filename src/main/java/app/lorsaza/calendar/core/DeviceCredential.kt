/*
 * Serializable record pairing a device id and token with a household id.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCredential(
    val id: String,
    val token: String,
    val householdId: String,
)
