/*
 * Wraps each calendar API call in one pattern: a CalendarRequests factory builds the request, the
 * transport's suspending send returns a JSON element, and the injected Json decodes it into the
 * method's return type. The class keeps no state of its own, so calls need no order and stand
 * alone.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

// Suspending request methods that send a calendar API request through the transport
// and decode the JSON reply.
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json,
) {
    /**
     * The decode target is inferred from the declared return type, so a reply whose shape does not
     * match throws a SerializationException rather than returning a partial value.
     */
    suspend fun deleteAccount(body: DeleteAccountBody): DeletedResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.deleteAccount(body)))

    /**
     * The list element type is named explicitly, so the reply must be a JSON array of Household
     * objects.
     */
    suspend fun households(): List<Household> =
        json.decodeFromJsonElement<List<Household>>(transport.send(CalendarRequests.households()))

    suspend fun createHousehold(body: HouseholdInput): Household =
        json.decodeFromJsonElement(transport.send(CalendarRequests.createHousehold(body)))

    suspend fun acceptInvitation(body: AcceptInvitationBody): AcceptedInvitation =
        json.decodeFromJsonElement(transport.send(CalendarRequests.acceptInvitation(body)))

    suspend fun snapshot(householdId: String): Snapshot =
        json.decodeFromJsonElement(transport.send(CalendarRequests.snapshot(householdId)))

    suspend fun exportHousehold(householdId: String): CalendarHouseholdExport =
        json.decodeFromJsonElement(transport.send(CalendarRequests.exportHousehold(householdId)))

    /**
     * A null cursor is passed unchanged to CalendarRequests.changes.
     */
    suspend fun changes(householdId: String, cursor: Long? = null): SyncHint =
        json.decodeFromJsonElement(transport.send(CalendarRequests.changes(householdId, cursor)))

    suspend fun occurrences(
        householdId: String,
        from: String,
        to: String,
    ): List<Occurrence> =
        json.decodeFromJsonElement<List<Occurrence>>(
            transport.send(CalendarRequests.occurrences(householdId, from, to)),
        )

    suspend fun saveRecord(
        householdId: String,
        kind: String,
        body: RecordMutation,
    ): CalendarRecord =
        json.decodeFromJsonElement(transport.send(CalendarRequests.saveRecord(householdId, kind, body)))

    suspend fun deleteRecord(
        householdId: String,
        recordId: String,
        body: DeleteRecordBody,
    ): RecordDeleted =
        json.decodeFromJsonElement(transport.send(CalendarRequests.deleteRecord(householdId, recordId, body)))

    suspend fun completeTask(
        householdId: String,
        taskId: String,
        body: TaskCompletionBody,
    ): CalendarRecord =
        json.decodeFromJsonElement(transport.send(CalendarRequests.completeTask(householdId, taskId, body)))

    /**
     * The body goes to the request factory as is, and the reply is decoded as a RedemptionResult,
     * not a CalendarRecord.
     */
    suspend fun redeemReward(
        householdId: String,
        rewardId: String,
        body: RedeemBody,
    ): RedemptionResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.redeemReward(householdId, rewardId, body)))
}
