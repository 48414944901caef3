/*
 * Wraps a CalendarTransport as a typed, suspending client for household calendar and media
 * operations. Every call takes the same path: a CalendarRequests factory turns the arguments into
 * a request, the transport sends it and returns a JSON element, and the shared Json instance
 * decodes that element into the declared result type. The client keeps no state between calls
 * beyond the transport and the decoder, so calls need no particular order.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

// Each method builds a CalendarAPIRequest, sends it through the transport and decodes the
// JSON reply into its result type.
class CalendarClient(
    private val transport: CalendarTransport
) {
    /**
     * Json.Default uses the library's default settings. A reply with keys the result class does
     * not declare, or without a required field, makes decoding throw a SerializationException
     * instead of giving a partial object.
     */
    private val json = Json.Default

    suspend fun mediaSetPresentation(
        householdId: String,
        deviceId: String,
        assetId: String,
        body: MediaPresentationBody
    ): MediaAssetPresentation {
        val request = CalendarRequests.mediaSetPresentation(householdId, deviceId, assetId, body)
        // Decoding runs only after send resumes. Nothing here catches errors, so any exception
        // from the request factory, the transport or the decoder reaches the caller.
        return json.decodeFromJsonElement<MediaAssetPresentation>(transport.send(request))
    }

    suspend fun classifyEvent(
        householdId: String,
        eventId: String,
        body: ClassificationMutation
    ): CalendarRecord {
        val request = CalendarRequests.classifyEvent(householdId, eventId, body)
        return json.decodeFromJsonElement<CalendarRecord>(transport.send(request))
    }

    /**
     * Takes no household or device id, so everything the request carries comes from the body.
     */
    suspend fun displayMediaSettings(body: MediaLocalSettingsBody): MediaDeviceSettingsResult {
        val request = CalendarRequests.displayMediaSettings(body)
        return json.decodeFromJsonElement<MediaDeviceSettingsResult>(transport.send(request))
    }

    suspend fun mediaWithdraw(
        householdId: String,
        deviceId: String,
        assetId: String,
        body: MediaWithdrawBody
    ): MediaDeviceSettingsResult {
        val request = CalendarRequests.mediaWithdraw(householdId, deviceId, assetId, body)
        // Decodes into the same result type as displayMediaSettings, not into a presentation like
        // mediaSetPresentation.
        return json.decodeFromJsonElement<MediaDeviceSettingsResult>(transport.send(request))
    }

    /**
     * The cursor defaults to null and is passed to CalendarRequests unchanged. The same holds for
     * mediaOriginals.
     */
    suspend fun mediaTrash(householdId: String, cursor: String? = null): MediaTrashPage {
        val request = CalendarRequests.mediaTrash(householdId, cursor)
        return json.decodeFromJsonElement<MediaTrashPage>(transport.send(request))
    }

    suspend fun mediaRestore(householdId: String, assetId: String, body: MediaMutationBody): CalendarRecord {
        val request = CalendarRequests.mediaRestore(householdId, assetId, body)
        return json.decodeFromJsonElement<CalendarRecord>(transport.send(request))
    }

    suspend fun mediaPurge(householdId: String, assetId: String, body: MediaMutationBody): CalendarRecord {
        val request = CalendarRequests.mediaPurge(householdId, assetId, body)
        return json.decodeFromJsonElement<CalendarRecord>(transport.send(request))
    }

    suspend fun mediaOriginals(householdId: String, cursor: String? = null): MediaOriginalPage {
        val request = CalendarRequests.mediaOriginals(householdId, cursor)
        return json.decodeFromJsonElement<MediaOriginalPage>(transport.send(request))
    }

    suspend fun mediaOriginalKeep(
        householdId: String,
        assetId: String,
        body: MediaOriginalKeepBody
    ): CalendarRecord {
        val request = CalendarRequests.mediaOriginalKeep(householdId, assetId, body)
        return json.decodeFromJsonElement<CalendarRecord>(transport.send(request))
    }

    suspend fun mediaOriginalDelete(
        householdId: String,
        assetId: String,
        body: MediaMutationBody
    ): CalendarRecord {
        val request = CalendarRequests.mediaOriginalDelete(householdId, assetId, body)
        return json.decodeFromJsonElement<CalendarRecord>(transport.send(request))
    }

    suspend fun mediaDeliveryPage(
        householdId: String,
        cursor: String? = null,
        deviceId: String? = null
    ): MediaDeliveryPage {
        // Both optional arguments go to CalendarRequests unchanged, so how a null cursor or
        // deviceId shapes the request is decided there.
        val request = CalendarRequests.mediaDeliveryPage(householdId, cursor, deviceId)
        return json.decodeFromJsonElement<MediaDeliveryPage>(transport.send(request))
    }
}
