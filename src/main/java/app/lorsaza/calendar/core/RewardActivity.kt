/*
 * Serializable record of one action on a redemption, with its revision, status, actor details,
 * time string and a note.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class RewardActivity(
    val id: String,
    val redemptionId: String,
    val revision: Long,
    val action: String,
    val status: String,
    val actorId: String,
    val actorKind: String,
    val actorName: String,
    val at: String,
    val note: String,
)
