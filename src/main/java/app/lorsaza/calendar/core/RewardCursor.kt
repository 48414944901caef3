/*
 * Serializable value pairing a revision number with an id string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class RewardCursor(
    val revision: Long,
    val id: String,
)
