/*
 * Serializable request carrying a settings patch, a request id and an expected version.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaLocalSettingsBody(
    val requestId: String,
    val expectedVersion: Long,
    val settings: MediaSettingsPatch,
)
