/*
 * Pairs each CalendarRequests builder with the reply type it expects, and keeps no state beyond
 * the shared transport and Json instance, so calls are independent and may run in any order. The
 * transport's reply is a JSON element, and a reply that does not fit the expected type makes
 * decoding throw, which reaches the caller unchanged.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

// Suspending calls to the calendar service for holiday sources, events, sync, watch,
// AI suggestions and records.
// Each call builds a request, sends it through the transport and decodes the reply.
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json
) {
    /**
     * Takes no household id, unlike the enable call below.
     */
    suspend fun holidaySources(): List<HolidaySource> = json.decodeFromJsonElement<List<HolidaySource>>(transport.send(CalendarRequests.holidaySources()))

    /**
     * Returns the household's CalendarSource rather than a HolidaySource.
     */
    suspend fun enableHolidaySource(householdId: String, body: EnableHolidayBody): CalendarSource = json.decodeFromJsonElement<CalendarSource>(transport.send(CalendarRequests.enableHolidaySource(householdId, body)))

    /**
     * Gives the same SyncPage type as displaySync, but scoped to a household.
     */
    suspend fun sync(householdId: String, body: SyncRequest): SyncPage = json.decodeFromJsonElement<SyncPage>(transport.send(CalendarRequests.sync(householdId, body)))

    suspend fun watch(householdId: String, body: WatchRequest): SyncSignal = json.decodeFromJsonElement<SyncSignal>(transport.send(CalendarRequests.watch(householdId, body)))

    /**
     * includeFolds defaults to null and is passed to the request builder unchanged.
     */
    suspend fun displaySuggestEvent(body: AiEventDraftBody, includeFolds: Boolean? = null): AiEventDraftResult = json.decodeFromJsonElement<AiEventDraftResult>(transport.send(CalendarRequests.displaySuggestEvent(body, includeFolds)))

    suspend fun displayTranscribeEventVoice(body: AiVoiceBody): AiVoiceResult = json.decodeFromJsonElement<AiVoiceResult>(transport.send(CalendarRequests.displayTranscribeEventVoice(body)))

    /**
     * Has no household id, and includeState is passed through as given.
     */
    suspend fun displaySync(body: SyncRequest, includeState: Boolean? = null): SyncPage = json.decodeFromJsonElement<SyncPage>(transport.send(CalendarRequests.displaySync(body, includeState)))

    suspend fun displaySaveRecord(kind: String, body: RecordMutation): CalendarRecord = json.decodeFromJsonElement<CalendarRecord>(transport.send(CalendarRequests.displaySaveRecord(kind, body)))

    /**
     * Decodes into the same RecordDeleted type as displayDeleteEvent.
     */
    suspend fun displayDeleteRecord(recordId: String, body: DeleteRecordBody): RecordDeleted = json.decodeFromJsonElement<RecordDeleted>(transport.send(CalendarRequests.displayDeleteRecord(recordId, body)))

    /**
     * Targets a series by seriesId rather than by record id.
     */
    suspend fun displayEditEvent(seriesId: String, body: EventEditBody): EventChange = json.decodeFromJsonElement<EventChange>(transport.send(CalendarRequests.displayEditEvent(seriesId, body)))

    suspend fun displayDeleteEvent(seriesId: String, body: EventDeleteBody): RecordDeleted = json.decodeFromJsonElement<RecordDeleted>(transport.send(CalendarRequests.displayDeleteEvent(seriesId, body)))
}
