/*
 * Wraps each calendar API call in one pattern: a CalendarRequests factory builds the request from
 * the arguments, the shared transport sends it and returns the reply as a parsed JSON element, and
 * the injected Json instance turns that element into the typed result. No state is kept between
 * calls beyond the two constructor dependencies, so the methods can be called in any order.
 * Nothing is caught here, so transport failures and decoding errors reach the caller unchanged.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Suspending request methods that send a calendar API request through the transport and decode
// the JSON reply.
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json
) {
    suspend fun revokeInvitation(
        householdId: String,
        invitationId: String,
        body: RequestIdentity
    ): RevokedResult {
        // The value named text is a JSON element, not a string, so it goes straight to
        // decodeFromJsonElement with no parsing step.
        val text = transport.send(CalendarRequests.revokeInvitation(householdId, invitationId, body))
        // If the reply lacks a field RevokedResult requires, the decoder throws a
        // SerializationException instead of returning a partial result.
        return json.decodeFromJsonElement(RevokedResult.serializer(), text)
    }

    suspend fun parentChallenge(
        householdId: String
    ): ParentChallenge {
        val text = transport.send(CalendarRequests.parentChallenge(householdId))
        return json.decodeFromJsonElement(ParentChallenge.serializer(), text)
    }

    suspend fun parentVerify(
        householdId: String,
        body: ParentVerifyBody
    ): ParentGrant {
        val text = transport.send(CalendarRequests.parentVerify(householdId, body))
        return json.decodeFromJsonElement(ParentGrant.serializer(), text)
    }

    /**
     * Takes no household or identity argument, so the request is built entirely by
     * CalendarRequests.parentLock.
     */
    suspend fun parentLock(): LockedResult {
        val text = transport.send(CalendarRequests.parentLock())
        return json.decodeFromJsonElement(LockedResult.serializer(), text)
    }

    suspend fun parentSuspend(): LockedResult {
        // Shares the LockedResult shape with parentLock, so both replies must carry the same
        // fields to decode.
        val text = transport.send(CalendarRequests.parentSuspend())
        return json.decodeFromJsonElement(LockedResult.serializer(), text)
    }

    suspend fun photoMemberCandidates(householdId: String): List<PhotoMemberCandidate> {
        val text = transport.send(CalendarRequests.photoMemberCandidates(householdId))
        // ListSerializer needs the reply to be a JSON array: an empty array decodes to an empty
        // list, and an object makes decoding throw.
        return json.decodeFromJsonElement(ListSerializer(PhotoMemberCandidate.serializer()), text)
    }

    suspend fun importPhotoMembers(
        householdId: String,
        body: PhotoMemberImportBody
    ): PhotoMemberImportResult {
        val text = transport.send(CalendarRequests.importPhotoMembers(householdId, body))
        return json.decodeFromJsonElement(PhotoMemberImportResult.serializer(), text)
    }

    suspend fun cancelPairing(pairingId: String, body: PairingVerifier): RevokedResult {
        val text = transport.send(CalendarRequests.cancelPairing(pairingId, body))
        // Decodes to the same RevokedResult type as revokeInvitation.
        return json.decodeFromJsonElement(RevokedResult.serializer(), text)
    }

    suspend fun displayState(): DisplayState {
        val text = transport.send(CalendarRequests.displayState())
        return json.decodeFromJsonElement(DisplayState.serializer(), text)
    }

    suspend fun displayHeartbeat(body: DeviceHeartbeat): ManagedDevice {
        val text = transport.send(CalendarRequests.displayHeartbeat(body))
        // The heartbeat reply is a device record of the same type that updateDevice returns.
        return json.decodeFromJsonElement(ManagedDevice.serializer(), text)
    }

    suspend fun managedDevices(householdId: String): ManagedDevices {
        val text = transport.send(CalendarRequests.managedDevices(householdId))
        return json.decodeFromJsonElement(ManagedDevices.serializer(), text)
    }

    suspend fun updateDevice(
        householdId: String,
        deviceId: String,
        body: DeviceUpdateBody
    ): ManagedDevice {
        val text = transport.send(CalendarRequests.updateDevice(householdId, deviceId, body))
        return json.decodeFromJsonElement(ManagedDevice.serializer(), text)
    }
}
