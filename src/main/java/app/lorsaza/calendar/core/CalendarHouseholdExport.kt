package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Serializable export of a household's data.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CalendarHouseholdExport(
    val household: Household,
    val members: List<MemberProfile>,
    val records: List<CalendarRecord>,
    val balances: Map<String, Long>,
    val devices: List<CalendarDevice>,
    val cursor: Long,
    val version: Long,
    val product: String,
    val exportedAt: String,
    val ledger: List<JsonObject>,
    val archivedRecords: List<CalendarRecord>,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val calendars: List<CalendarSource>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val eventExceptions: List<EventException>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val archivedCalendars: List<CalendarSource>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val archivedEventExceptions: List<EventException>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val taskActivity: List<TaskActivity>? = null,
    val billing: BillingExport? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val rewardActivity: List<RewardActivity>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val media: CalendarMediaExport? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val externalConnections: List<CalendarConnectionExport>? = null
)
