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
    suspend fun mediaReceipt(householdId: String, body: MediaReceiptBody): MediaReceiptResult =
        json.decodeFromJsonElement(MediaReceiptResult.serializer(), transport.send(CalendarRequests.mediaReceipt(householdId, body)))
    // cursor works like pageToken in listMedia: null asks for the start of the history.
    suspend fun mediaHistory(householdId: String, cursor: String? = null): MediaHistoryPage =
        json.decodeFromJsonElement(MediaHistoryPage.serializer(), transport.send(CalendarRequests.mediaHistory(householdId, cursor)))
    suspend fun mediaDownload(householdId: String, assetId: String, variant: String? = null): MediaDownload =
        json.decodeFromJsonElement(MediaDownload.serializer(), transport.send(CalendarRequests.mediaDownload(householdId, assetId, variant)))
    // None of the displayMedia calls from here down take a household ID. Begin and status both
    // decode to MediaUploadStatus, and the later calls are keyed by the upload, asset or album ID
    // the caller supplies.
    suspend fun displayMediaBegin(body: MediaUploadBegin): MediaUploadStatus =
        json.decodeFromJsonElement(MediaUploadStatus.serializer(), transport.send(CalendarRequests.displayMediaBegin(body)))
    suspend fun displayMediaUploadStatus(uploadId: String): MediaUploadStatus =
        json.decodeFromJsonElement(MediaUploadStatus.serializer(), transport.send(CalendarRequests.displayMediaUploadStatus(uploadId)))
    suspend fun displayMediaPartTarget(uploadId: String, body: MediaPartRequest): MediaPartTarget =
        json.decodeFromJsonElement(MediaPartTarget.serializer(), transport.send(CalendarRequests.displayMediaPartTarget(uploadId, body)))
    suspend fun displayMediaComplete(uploadId: String, body: MediaCompleteBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayMediaComplete(uploadId, body)))
    suspend fun displayMediaDeleteAsset(assetId: String, body: MediaMutationBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayMediaDeleteAsset(assetId, body)))
    suspend fun displayMediaRetry(assetId: String, body: MediaMutationBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayMediaRetry(assetId, body)))
    suspend fun displayMediaSaveAlbum(body: MediaAlbumMutation): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayMediaSaveAlbum(body)))
    suspend fun displayMediaDeleteAlbum(albumId: String, body: MediaMutationBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayMediaDeleteAlbum(albumId, body)))
}
