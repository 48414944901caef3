/*
 * Each call builds a request with CalendarRequests, hands it to the transport's send, and decodes
 * the returned JsonElement with the injected Json into the method's return type. The client keeps
 * no state beyond these two collaborators, so calls are independent and can be made in any order.
 * A reply whose shape does not match the target type makes decodeFromJsonElement throw to the
 * caller.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

// Suspend calls that fetch media usage, receipts, history, downloads, manifests,
// presentation and delivery data, each sending a request through the transport and
// decoding the reply.
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json,
) {
    /**
     * The decode target is inferred from the declared return type, so changing that type changes
     * what the reply must contain.
     */
    suspend fun displayMediaUsage(): MediaUsage =
        json.decodeFromJsonElement(transport.send(CalendarRequests.displayMediaUsage()))

    suspend fun displayMediaReceipt(body: MediaReceiptBody): MediaReceiptResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.displayMediaReceipt(body)))

    /**
     * A null cursor is the default and is passed through unchanged to the request builder.
     */
    suspend fun displayMediaHistory(cursor: String? = null): MediaHistoryPage =
        json.decodeFromJsonElement(transport.send(CalendarRequests.displayMediaHistory(cursor)))

    suspend fun displayMediaDownload(assetId: String, variant: String? = null): MediaDownload =
        json.decodeFromJsonElement(transport.send(CalendarRequests.displayMediaDownload(assetId, variant)))

    suspend fun mediaDeviceManifest(householdId: String, deviceId: String): MediaManifest =
        json.decodeFromJsonElement(transport.send(CalendarRequests.mediaDeviceManifest(householdId, deviceId)))

    suspend fun mediaConfigureDevice(
        householdId: String,
        deviceId: String,
        body: MediaDeviceSettingsBody,
    ): MediaDeviceSettingsResult = json.decodeFromJsonElement(
        transport.send(CalendarRequests.mediaConfigureDevice(householdId, deviceId, body)),
    )

    /**
     * The cursor is optional here too, and the household id is always required.
     */
    suspend fun mediaSent(householdId: String, cursor: String? = null): MediaSentPage =
        json.decodeFromJsonElement(transport.send(CalendarRequests.mediaSent(householdId, cursor)))

    /**
     * The reply must decode as a JSON array for this list type to succeed.
     */
    suspend fun mediaDelivery(householdId: String): List<MediaDeliveryItem> =
        json.decodeFromJsonElement(transport.send(CalendarRequests.mediaDelivery(householdId)))

    suspend fun displayMediaManifest(): MediaManifest =
        json.decodeFromJsonElement(transport.send(CalendarRequests.displayMediaManifest()))

    suspend fun presentation(householdId: String): PresentationState =
        json.decodeFromJsonElement(transport.send(CalendarRequests.presentation(householdId)))

    /**
     * The reply decodes to the same PresentationState type that presentation returns.
     */
    suspend fun savePresentation(householdId: String, body: PresentationBody): PresentationState =
        json.decodeFromJsonElement(
            transport.send(CalendarRequests.savePresentation(householdId, body)),
        )

}
