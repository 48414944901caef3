/*
 * Serializable request that pairs a request id and expected version with a preferences patch.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DisplayPreferencesBody(
    val requestId: String,
    val expectedVersion: Long,
    val configuration: DisplayPreferencesPatch,
)
