/*
 * Each operation is one round trip: CalendarRequests builds a request from the ids and body, the
 * transport sends it, and the JsonElement it returns is decoded by the injected Json into the
 * reply type. The client keeps no state beyond these two collaborators. Most calls come in pairs:
 * one takes a householdId, and a display form omits it.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json

// Suspending functions that send calendar requests through the transport and decode the JSON replies.
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json,
) {
    /**
     * Decoding starts only after send resumes. A reply that doesn't fit TaskOccurrencePage makes
     * decodeFromJsonElement throw, and no call catches, so transport and decoding failures both
     * reach the caller.
     */
    suspend fun taskQuery(householdId: String, body: TaskQueryBody): TaskOccurrencePage =
        json.decodeFromJsonElement(TaskOccurrencePage.serializer(), transport.send(CalendarRequests.taskQuery(householdId, body)))

    suspend fun taskHistory(householdId: String, recordId: String, body: TaskHistoryBody): TaskHistoryPage =
        json.decodeFromJsonElement(TaskHistoryPage.serializer(), transport.send(CalendarRequests.taskHistory(householdId, recordId, body)))

    /**
     * Task actions are keyed by recordId, not by a task id, and reply with the same CalendarRecord
     * type as the reward calls.
     */
    suspend fun taskAction(householdId: String, recordId: String, body: TaskActionBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.taskAction(householdId, recordId, body)))

    /**
     * This uses the same body and reply type as taskQuery, but the request is built without a
     * household id.
     */
    suspend fun displayTaskQuery(body: TaskQueryBody): TaskOccurrencePage =
        json.decodeFromJsonElement(TaskOccurrencePage.serializer(), transport.send(CalendarRequests.displayTaskQuery(body)))

    suspend fun displayTaskHistory(recordId: String, body: TaskHistoryBody): TaskHistoryPage =
        json.decodeFromJsonElement(TaskHistoryPage.serializer(), transport.send(CalendarRequests.displayTaskHistory(recordId, body)))

    suspend fun displayTaskAction(recordId: String, body: TaskActionBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayTaskAction(recordId, body)))

    /**
     * rewardRequest addresses a reward by rewardId, while rewardAction addresses an existing
     * record by recordId.
     */
    suspend fun rewardRequest(householdId: String, rewardId: String, body: RewardRequestBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.rewardRequest(householdId, rewardId, body)))

    suspend fun displayRewardRequest(rewardId: String, body: RewardRequestBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayRewardRequest(rewardId, body)))

    suspend fun rewardAction(householdId: String, recordId: String, body: RewardActionBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.rewardAction(householdId, recordId, body)))

    suspend fun displayRewardAction(recordId: String, body: RewardActionBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayRewardAction(recordId, body)))

    /**
     * The reminder call exists only in display form, keyed by installationId and deliveryId, and
     * decodes to ReminderActionResult rather than CalendarRecord.
     */
    suspend fun displayActOnReminder(installationId: String, deliveryId: String, body: ReminderActionBody): ReminderActionResult =
        json.decodeFromJsonElement(ReminderActionResult.serializer(), transport.send(CalendarRequests.displayActOnReminder(installationId, deliveryId, body)))
}
