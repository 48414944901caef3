/*
 * Holds one serializable state of a household: its members, records, balances keyed by string,
 * devices and a cursor, plus three nullable sections.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental in kotlinx.serialization. When a
 * section's key is absent on decode, it takes its default of null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Snapshot(
    val household: Household,
    val members: List<MemberProfile>,
    val records: List<CalendarRecord>,
    val balances: Map<String, Long>,
    val devices: List<CalendarDevice>,
    val cursor: Long,
    // Optional sections are written only when present.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val calendars: List<CalendarSource>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val eventExceptions: List<EventException>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val rewardLedger: List<RewardLedgerEntry>? = null,
)
