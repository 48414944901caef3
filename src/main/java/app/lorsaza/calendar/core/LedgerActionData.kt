/*
 * Serializable record of one ledger action, naming the member, amount, reason, entry, and who
 * acted and when.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed for EncodeDefault, which writes reversalOf to output even when it keeps its
 * null default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class LedgerActionData(
    val title: String,
    val action: String,
    val memberId: String,
    val memberName: String,
    val amount: Long,
    val reason: String,
    val ledgerEntryId: String,
    @EncodeDefault
    val reversalOf: String? = null,
    val actorId: String,
    val actorName: String,
    val at: String,
)
