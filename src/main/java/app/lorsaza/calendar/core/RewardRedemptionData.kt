/*
 * Holds one reward redemption as a serializable value: who asked, for which member and reward
 * revision, its cost and its current status.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault needs the experimental opt-in, and it makes the five nullable fields appear as
 * explicit nulls in encoded output instead of being left out while unset.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RewardRedemptionData(
    val title: String,
    val rewardId: String,
    val rewardRevision: Long,
    val memberId: String,
    val memberName: String,
    val cost: Long,
    val status: String,
    val requestMode: String,
    val requestedAt: String,
    val requesterId: String,
    val requesterKind: String,
    val requesterName: String,
    @EncodeDefault val approvedAt: String? = null,
    @EncodeDefault val fulfilledAt: String? = null,
    @EncodeDefault val closedAt: String? = null,
    @EncodeDefault val chargeEntryId: String? = null,
    @EncodeDefault val refundEntryId: String? = null,
    val lastActorName: String,
    val lastNote: String,
)
