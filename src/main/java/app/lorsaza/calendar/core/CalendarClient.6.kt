/*
 * Each call builds a request with CalendarRequests from its arguments, awaits transport.send, and
 * decodes the returned JSON element with the injected Json into the call's declared result type.
 * The client keeps no state of its own beyond the transport and Json, so calls are independent and
 * need no order. A reply that does not match the result type makes decoding throw, and that error
 * reaches the caller.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

// Calls that load, create, change, archive, query and restore calendar sources and events
// over the transport.
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json,
) {
    /**
     * The declared return type picks the type that decodeFromJsonElement decodes into, so changing
     * a return type changes how the reply is parsed.
     */
    suspend fun calendarSources(householdId: String): List<CalendarSource> =
        json.decodeFromJsonElement(transport.send(CalendarRequests.calendarSources(householdId)))

    suspend fun createCalendarSource(householdId: String, body: CalendarCreateBody): CalendarSource =
        json.decodeFromJsonElement(transport.send(CalendarRequests.createCalendarSource(householdId, body)))

    suspend fun updateCalendarSource(householdId: String, calendarId: String, body: CalendarEditBody): CalendarSource =
        json.decodeFromJsonElement(transport.send(CalendarRequests.updateCalendarSource(householdId, calendarId, body)))

    /**
     * The reply is decoded as a RevokedResult, not as a CalendarSource.
     */
    suspend fun archiveCalendarSource(householdId: String, calendarId: String, body: VersionedRequest): RevokedResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.archiveCalendarSource(householdId, calendarId, body)))

    suspend fun queryEvents(householdId: String, body: EventQueryBody): EventPage =
        json.decodeFromJsonElement(transport.send(CalendarRequests.queryEvents(householdId, body)))

    /**
     * includeFolds defaults to null and is handed unchanged to CalendarRequests.suggestEvent,
     * which decides what null means.
     */
    suspend fun suggestEvent(householdId: String, body: AiEventDraftBody, includeFolds: Boolean? = null): AiEventDraftResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.suggestEvent(householdId, body, includeFolds)))

    suspend fun transcribeEventVoice(householdId: String, body: AiVoiceBody): AiVoiceResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.transcribeEventVoice(householdId, body)))

    suspend fun previewEvent(householdId: String, body: EventPreviewBody): EventPreview =
        json.decodeFromJsonElement(transport.send(CalendarRequests.previewEvent(householdId, body)))

    /**
     * Edits, deletes and restores are addressed by seriesId rather than by calendarId.
     */
    suspend fun editEvent(householdId: String, seriesId: String, body: EventEditBody): EventChange =
        json.decodeFromJsonElement(transport.send(CalendarRequests.editEvent(householdId, seriesId, body)))

    suspend fun deleteEvent(householdId: String, seriesId: String, body: EventDeleteBody): RecordDeleted =
        json.decodeFromJsonElement(transport.send(CalendarRequests.deleteEvent(householdId, seriesId, body)))

    suspend fun restoreOccurrence(householdId: String, seriesId: String, body: EventRestoreBody): CalendarRecord =
        json.decodeFromJsonElement(transport.send(CalendarRequests.restoreOccurrence(householdId, seriesId, body)))

}
