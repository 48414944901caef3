/*
 * Holds one serializable ledger record for a member: an amount and reason, the source and actor
 * behind it, and optional redemption, receipt and reversal links.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is experimental; it makes actorId, redemptionId,
 * receiptId and reversalOf always appear in serialized output, as null when left at their default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RewardLedgerEntry(
    val id: String,
    val memberId: String,
    val amount: Long,
    val reason: String,
    val sourceId: String,
    val createdAt: String,
    val sourceRevision: Long,
    @EncodeDefault val actorId: String? = null,
    val actorKind: String,
    val actorName: String,
    val note: String,
    val sourceTitle: String,
    val sourceType: String,
    @EncodeDefault val redemptionId: String? = null,
    @EncodeDefault val receiptId: String? = null,
    @EncodeDefault val reversalOf: String? = null,
    val memberName: String,
)
