/*
 * Each endpoint follows the same path: a CalendarRequests factory builds the request, the
 * transport sends it and returns a JSON element, and the shared Json instance decodes that element
 * into the declared result type. The class keeps no state beyond its two constructor dependencies,
 * so calls are independent and can run in any order or concurrently as far as this code is
 * concerned. Exceptions from sending or decoding are not caught here and reach the caller.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

// Sends reward, ledger and collaboration requests through the transport and decodes each
// JSON response into its result type.
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json,
) {
    /**
     * The history page is for one record within the given household, and body is passed to the
     * request builder unchanged.
     */
    suspend fun rewardHistory(
        householdId: String,
        recordId: String,
        body: TaskHistoryBody,
    ): RewardHistoryPage =
        json.decodeFromJsonElement<RewardHistoryPage>(
            transport.send(CalendarRequests.rewardHistory(householdId, recordId, body))
        )

    /**
     * Decodes the same RewardHistoryPage type as rewardHistory, but the request is built from the
     * record id and body alone, with no household id.
     */
    suspend fun displayRewardHistory(
        recordId: String,
        body: TaskHistoryBody,
    ): RewardHistoryPage =
        json.decodeFromJsonElement<RewardHistoryPage>(
            transport.send(CalendarRequests.displayRewardHistory(recordId, body))
        )

    /**
     * Decoding throws if the response does not match RewardPage's serialized shape.
     */
    suspend fun rewardQuery(
        householdId: String,
        body: RewardQueryBody,
    ): RewardPage =
        json.decodeFromJsonElement<RewardPage>(
            transport.send(CalendarRequests.rewardQuery(householdId, body))
        )

    /**
     * Household-free counterpart of rewardQuery that yields the same page type.
     */
    suspend fun displayRewardQuery(body: RewardQueryBody): RewardPage =
        json.decodeFromJsonElement<RewardPage>(
            transport.send(CalendarRequests.displayRewardQuery(body))
        )

    /**
     * Queries return a RewardLedgerPage, while the action call below returns a single
     * CalendarRecord.
     */
    suspend fun ledgerQuery(
        householdId: String,
        body: RewardLedgerQuery,
    ): RewardLedgerPage =
        json.decodeFromJsonElement<RewardLedgerPage>(
            transport.send(CalendarRequests.ledgerQuery(householdId, body))
        )

    /**
     * Built without a household id, like the other display calls.
     */
    suspend fun displayLedgerQuery(body: RewardLedgerQuery): RewardLedgerPage =
        json.decodeFromJsonElement<RewardLedgerPage>(
            transport.send(CalendarRequests.displayLedgerQuery(body))
        )

    /**
     * The result is decoded as a CalendarRecord, the same type that collaborationApply and
     * collaborationUndo return.
     */
    suspend fun ledgerAction(
        householdId: String,
        body: LedgerActionBody,
    ): CalendarRecord =
        json.decodeFromJsonElement<CalendarRecord>(
            transport.send(CalendarRequests.ledgerAction(householdId, body))
        )

    /**
     * Only builds a preview; applying it is the separate collaborationApply call.
     */
    suspend fun collaborationPreview(
        householdId: String,
        body: CollaborationPreviewBody,
    ): CollaborationPreview =
        json.decodeFromJsonElement<CollaborationPreview>(
            transport.send(CalendarRequests.collaborationPreview(householdId, body))
        )

    /**
     * Decodes the response into a CalendarRecord instead of a preview.
     */
    suspend fun collaborationApply(
        householdId: String,
        body: CollaborationApplyBody,
    ): CalendarRecord =
        json.decodeFromJsonElement<CalendarRecord>(
            transport.send(CalendarRequests.collaborationApply(householdId, body))
        )

    /**
     * batchId is passed to the request builder as a separate argument, alongside the household id
     * and body.
     */
    suspend fun collaborationUndo(
        householdId: String,
        batchId: String,
        body: CollaborationUndoBody,
    ): CalendarRecord =
        json.decodeFromJsonElement<CalendarRecord>(
            transport.send(CalendarRequests.collaborationUndo(householdId, batchId, body))
        )

    /**
     * Household-free counterpart of collaborationPreview that decodes the same
     * CollaborationPreview type.
     */
    suspend fun displayCollaborationPreview(body: CollaborationPreviewBody): CollaborationPreview =
        json.decodeFromJsonElement<CollaborationPreview>(
            transport.send(CalendarRequests.displayCollaborationPreview(body))
        )

}
