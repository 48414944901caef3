/*
 * Wraps calendar service endpoints as suspend functions. Each one builds a request with
 * CalendarRequests, passes it to CalendarTransport.send, and decodes the returned JSON element
 * into a typed model with the shared Json instance. The class keeps no state beyond those two
 * collaborators, so calls need no particular order. Nothing here catches errors, so failures from
 * sending or decoding reach the caller.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Each call sends its request through the transport and decodes the JSON reply.
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json,
) {
    // Pairing.
    suspend fun pairingStatus(pairingId: String, body: PairingVerifier): PairingStatus =
        json.decodeFromJsonElement(PairingStatus.serializer(), transport.send(CalendarRequests.pairingStatus(pairingId, body)))

    suspend fun confirmPairing(pairingId: String, body: PairingConfirm): DeviceCredential =
        json.decodeFromJsonElement(DeviceCredential.serializer(), transport.send(CalendarRequests.confirmPairing(pairingId, body)))

    suspend fun displaySnapshot(): Snapshot =
        json.decodeFromJsonElement(Snapshot.serializer(), transport.send(CalendarRequests.displaySnapshot()))

    /**
     * The reply must be a JSON array, and each element is decoded as an Occurrence. The from and
     * to strings go to the request builder unchanged. An empty array gives an empty list.
     */
    suspend fun displayOccurrences(from: String, to: String): List<Occurrence> =
        json.decodeFromJsonElement(ListSerializer(Occurrence.serializer()), transport.send(CalendarRequests.displayOccurrences(from, to)))

    suspend fun startOAuth(body: OAuthStartBody): OAuthStartResult =
        json.decodeFromJsonElement(OAuthStartResult.serializer(), transport.send(CalendarRequests.startOAuth(body)))

    suspend fun localAuthorization(authorizationId: String): LocalAuthorization =
        json.decodeFromJsonElement(LocalAuthorization.serializer(), transport.send(CalendarRequests.localAuthorization(authorizationId)))

    /**
     * The block body does the same send-then-decode steps as the one-line methods.
     */
    suspend fun decideLocalAuthorization(authorizationId: String, body: LocalDecisionBody): AuthorizationRedirect {
        val response = transport.send(CalendarRequests.decideLocalAuthorization(authorizationId, body))
        return json.decodeFromJsonElement(AuthorizationRedirect.serializer(), response)
    }

    suspend fun exportAccount(): CalendarAccountExport =
        json.decodeFromJsonElement(CalendarAccountExport.serializer(), transport.send(CalendarRequests.exportAccount()))

    /**
     * The reply is decoded as an UpdatedResult, not as the edited household.
     */
    suspend fun updateHousehold(householdId: String, body: EditHouseholdBody): UpdatedResult =
        json.decodeFromJsonElement(UpdatedResult.serializer(), transport.send(CalendarRequests.updateHousehold(householdId, body)))

    suspend fun updateMember(householdId: String, memberId: String, body: EditMemberBody): MemberProfile =
        json.decodeFromJsonElement(MemberProfile.serializer(), transport.send(CalendarRequests.updateMember(householdId, memberId, body)))

    /**
     * Like displayOccurrences, this decodes a JSON array element by element.
     */
    suspend fun invitations(householdId: String): List<InvitationSummary> =
        json.decodeFromJsonElement(ListSerializer(InvitationSummary.serializer()), transport.send(CalendarRequests.invitations(householdId)))

}
