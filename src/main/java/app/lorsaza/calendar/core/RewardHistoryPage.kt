package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/// One page of reward activity history.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RewardHistoryPage(
    val items: List<RewardActivity>,
    /// Revision for fetching the next page; null when none was given.
    /// Always written out, even when null.
    @EncodeDefault
    val nextRevision: Long? = null,
)
