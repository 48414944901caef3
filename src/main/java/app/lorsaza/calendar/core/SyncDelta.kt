/*
 * Carries one batch of calendar sync changes as a serializable value. The five lists without
 * defaults must always be supplied. Each nullable section is left out of the encoded form when it
 * is null, so a reader can tell an absent section from an empty one.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental in kotlinx.serialization, so this opt-in is required. Because the
 * required lists have no defaults, decoding input that lacks any of them fails.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SyncDelta(
    val records: List<CalendarRecord>,
    val removedIds: List<String>,
    val eventSeriesIds: List<String>,
    val eventExceptions: List<EventException>,
    // Optional parts are written only when present.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val household: Household? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val members: List<MemberProfile>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val calendars: List<CalendarSource>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val balances: Map<String, Long>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val devices: List<CalendarDevice>? = null,
    val tombstones: List<RecordTombstone>,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val rewardLedger: List<RewardLedgerEntry>? = null,
)
