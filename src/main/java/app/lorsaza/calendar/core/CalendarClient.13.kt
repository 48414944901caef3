/*
 * Wraps the calendar service's remote operations as suspend functions, each returning a typed
 * result. Every method takes the same path: CalendarRequests builds a request from its arguments,
 * the shared transport sends it and yields a JSON element, and the shared json instance decodes
 * that element with the result type's serializer. No state is kept between calls apart from these
 * two values, so calls need no set order, and any exception from sending or decoding reaches the
 * caller unchanged.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json

/**
 * Passing a custom Json replaces the whole configuration below, not just its one setting.
 */
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json = Json {
        /**
         * With explicitNulls off, a nullable property with no default that is absent from the
         * response decodes as null instead of failing. Other settings keep their defaults, so a
         * response carrying a key the target type lacks still throws.
         */
        explicitNulls = false
    },
) {

    // pageToken defaults to null and is passed straight to CalendarRequests, so a call without it
    // asks for the first page. Any later page needs the caller to pass a token back in.
    suspend fun listMedia(householdId: String, pageToken: String? = null): MediaPage =
        json.decodeFromJsonElement(MediaPage.serializer(), transport.send(CalendarRequests.listMedia(householdId, pageToken)))
    suspend fun displayStatus(householdId: String): DisplayStatus =
        json.decodeFromJsonElement(DisplayStatus.serializer(), transport.send(CalendarRequests.displayStatus(householdId)))
    suspend fun beginDisplaySetup(householdId: String, body: DisplaySetupBegin): DisplaySetupStart =
        json.decodeFromJsonElement(DisplaySetupStart.serializer(), transport.send(CalendarRequests.beginDisplaySetup(householdId, body)))
    suspend fun completeDisplaySetup(householdId: String, body: DisplaySetupComplete): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.completeDisplaySetup(householdId, body)))
    // Takes the same DisplaySetupBegin body type as beginDisplaySetup and, like the other changing
    // calls here, decodes the reply as a CalendarRecord.
    suspend fun disconnectDisplay(householdId: String, body: DisplaySetupBegin): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.disconnectDisplay(householdId, body)))
    // Keyed by display ID alone, with no household. The variant defaults to "screen", whereas
    // mediaDownload below defaults its variant to null and hands that to CalendarRequests.
    suspend fun displayFrame(displayId: String, variant: String = "screen"): MediaDownload =
        json.decodeFromJsonElement(MediaDownload.serializer(), transport.send(CalendarRequests.displayFrame(displayId, variant)))
    suspend fun displayInstructions(householdId: String, displayId: String): MediaSelectionInstructions =
        json.decodeFromJsonElement(MediaSelectionInstructions.serializer(), transport.send(CalendarRequests.displayInstructions(householdId, displayId)))
    suspend fun saveDisplayInstructions(householdId: String, displayId: String, settings: MediaSelectionInstructions): MediaSelectionInstructions =
        json.decodeFromJsonElement(MediaSelectionInstructions.serializer(), transport.send(CalendarRequests.saveDisplayInstructions(householdId, displayId, settings)))
    suspend fun updateDisplay(householdId: String, body: DisplayUpdateBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.updateDisplay(householdId, body)))
    suspend fun saveMedia(householdId: String, body: MediaSaveBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.saveMedia(householdId, body)))
}
