/*
 * Wraps each calendar server operation as one suspending call. CalendarRequests builds the request
 * from the household id, any path ids and the body, the shared transport sends it and returns a
 * JSON element, and the injected Json decodes that element with the result type's generated
 * serializer. The client holds no state beyond these two dependencies, so its methods need no set
 * order.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Suspending calls that build a request, send it through the transport and decode the JSON
// reply into a typed result.
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json
) {

    /**
     * The reply must be a JSON array: ListSerializer decodes each element as a LedgerEntry, and an
     * empty array yields an empty list. A reply of any other shape makes decoding throw instead of
     * returning.
     */
    suspend fun ledger(householdId: String): List<LedgerEntry> =
        json.decodeFromJsonElement(
            ListSerializer(LedgerEntry.serializer()),
            transport.send(CalendarRequests.ledger(householdId))
        )

    /**
     * Neither send nor decode is wrapped in a try/catch, so an exception from either reaches the
     * caller of this suspend function. The same holds for every method here.
     */
    suspend fun adjustPoints(householdId: String, body: AdjustPointsBody): AdjustmentResult =
        json.decodeFromJsonElement(
            AdjustmentResult.serializer(),
            transport.send(CalendarRequests.adjustPoints(householdId, body))
        )

    /**
     * Both the household id and the entry id go into the request. The body carries only a
     * RequestIdentity, the same body type used by revokeMember and revokeDevice.
     */
    suspend fun refundReward(
        householdId: String,
        entryId: String,
        body: RequestIdentity
    ): RefundResult =
        json.decodeFromJsonElement(
            RefundResult.serializer(),
            transport.send(CalendarRequests.refundReward(householdId, entryId, body))
        )

    suspend fun recipeShopping(
        householdId: String,
        recipeId: String,
        body: RecipeShoppingBody
    ): ShoppingResult =
        json.decodeFromJsonElement(
            ShoppingResult.serializer(),
            transport.send(CalendarRequests.recipeShopping(householdId, recipeId, body))
        )

    suspend fun copyMeals(householdId: String, body: CopyMealsBody): CopyMealsResult =
        json.decodeFromJsonElement(
            CopyMealsResult.serializer(),
            transport.send(CalendarRequests.copyMeals(householdId, body))
        )

    suspend fun importICS(householdId: String, body: ImportICSBody): ImportICSResult =
        json.decodeFromJsonElement(
            ImportICSResult.serializer(),
            transport.send(CalendarRequests.importICS(householdId, body))
        )

    suspend fun addMember(householdId: String, body: AddMemberBody): MemberProfile =
        json.decodeFromJsonElement(
            MemberProfile.serializer(),
            transport.send(CalendarRequests.addMember(householdId, body))
        )

    /**
     * Decodes into the same RevokedResult type as revokeDevice, so callers can handle both
     * outcomes alike.
     */
    suspend fun revokeMember(
        householdId: String,
        memberId: String,
        body: RequestIdentity
    ): RevokedResult =
        json.decodeFromJsonElement(
            RevokedResult.serializer(),
            transport.send(CalendarRequests.revokeMember(householdId, memberId, body))
        )

    suspend fun invite(householdId: String, body: InviteBody): InvitationResult =
        json.decodeFromJsonElement(
            InvitationResult.serializer(),
            transport.send(CalendarRequests.invite(householdId, body))
        )

    suspend fun claimPairing(householdId: String, body: ClaimPairingBody): PairingClaimed =
        json.decodeFromJsonElement(
            PairingClaimed.serializer(),
            transport.send(CalendarRequests.claimPairing(householdId, body))
        )

    suspend fun revokeDevice(
        householdId: String,
        deviceId: String,
        body: RequestIdentity
    ): RevokedResult =
        json.decodeFromJsonElement(
            RevokedResult.serializer(),
            transport.send(CalendarRequests.revokeDevice(householdId, deviceId, body))
        )

    /**
     * Unlike every other call here it takes no household id, so CalendarRequests builds this
     * request from the PairingStart body alone.
     */
    suspend fun beginPairing(body: PairingStart): PairingResult =
        json.decodeFromJsonElement(
            PairingResult.serializer(),
            transport.send(CalendarRequests.beginPairing(body))
        )
}
