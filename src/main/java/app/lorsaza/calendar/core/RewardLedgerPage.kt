package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/// One page of reward ledger entries.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RewardLedgerPage(
    val items: List<RewardLedgerEntry>,
    /// Cursor for the next fetch; null when none was given.
    /// Always written out, even when null.
    @EncodeDefault
    val next: RewardCursor? = null,
)
