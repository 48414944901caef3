/*
 * Serializable record of two required strings, id and state; neither has a default.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PairingClaimed(
    val id: String,
    val state: String,
)
