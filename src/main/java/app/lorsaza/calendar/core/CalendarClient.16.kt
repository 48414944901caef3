/*
 * Every method here runs the same three steps: build a request with CalendarRequests, await the
 * JsonElement that transport.send returns, and decode it with the shared Json using the result
 * type's serializer. No method catches anything, so transport failures reach the caller unchanged,
 * and a reply that does not fit the serializer surfaces as a kotlinx.serialization exception. The
 * methods keep no state and can be called in any order.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json

// Suspend calls that build a request, send it through the transport, and decode the JSON reply
// for support diagnostics, web billing, native purchases and media.
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json,
) {
    /**
     * Both arguments go to CalendarRequests.supportDiagnostics unchanged, and the reply is decoded
     * as CalendarDiagnostics.
     */
    suspend fun supportDiagnostics(
        householdId: String,
        body: DiagnosticGrantBody,
    ): CalendarDiagnostics =
        json.decodeFromJsonElement(
            CalendarDiagnostics.serializer(),
            transport.send(CalendarRequests.supportDiagnostics(householdId, body))
        )

    /**
     * The cursor defaults to null so callers may leave it out; it goes to
     * CalendarRequests.webBilling as given.
     */
    suspend fun webBilling(
        householdId: String,
        cursor: String? = null,
    ): WebBillingOverview =
        json.decodeFromJsonElement(WebBillingOverview.serializer(), transport.send(CalendarRequests.webBilling(householdId, cursor)))

    suspend fun webBillingCheckout(
        householdId: String,
        body: WebBillingCheckoutBody,
    ): WebBillingCheckout =
        json.decodeFromJsonElement(WebBillingCheckout.serializer(), transport.send(CalendarRequests.webBillingCheckout(householdId, body)))

    /**
     * The attempt call decodes into WebBillingCheckout, the same type as webBillingCheckout, so
     * both replies must keep one shape.
     */
    suspend fun webBillingAttempt(
        householdId: String,
        attemptId: String,
        body: WebBillingAttemptBody,
    ): WebBillingCheckout =
        json.decodeFromJsonElement(WebBillingCheckout.serializer(), transport.send(CalendarRequests.webBillingAttempt(householdId, attemptId, body)))

    suspend fun webBillingPortal(
        householdId: String,
        body: WebBillingAccountBody,
    ): WebBillingPortal =
        json.decodeFromJsonElement(WebBillingPortal.serializer(), transport.send(CalendarRequests.webBillingPortal(householdId, body)))

    suspend fun webBillingRestore(
        householdId: String,
        body: WebBillingRestoreBody,
    ): WebBillingRestore =
        json.decodeFromJsonElement(WebBillingRestore.serializer(), transport.send(CalendarRequests.webBillingRestore(householdId, body)))

    suspend fun nativePurchasePrepare(
        householdId: String,
        body: NativePurchasePrepareBody,
    ): NativePurchaseIntent =
        json.decodeFromJsonElement(NativePurchaseIntent.serializer(), transport.send(CalendarRequests.nativePurchasePrepare(householdId, body)))

    /**
     * Confirming decodes into BillingState, not a purchase-specific type.
     */
    suspend fun nativePurchaseConfirm(
        householdId: String,
        body: NativePurchaseConfirmBody,
    ): BillingState =
        json.decodeFromJsonElement(BillingState.serializer(), transport.send(CalendarRequests.nativePurchaseConfirm(householdId, body)))

    suspend fun nativePurchaseCancel(
        householdId: String,
        body: NativePurchaseCancelBody,
    ): NativePurchaseCancelResult =
        json.decodeFromJsonElement(NativePurchaseCancelResult.serializer(), transport.send(CalendarRequests.nativePurchaseCancel(householdId, body)))

    suspend fun mediaSend(householdId: String, body: MediaSendBody): MediaSendResult =
        json.decodeFromJsonElement(MediaSendResult.serializer(), transport.send(CalendarRequests.mediaSend(householdId, body)))

    /**
     * The reply to an asset update is decoded as a CalendarRecord, not a media-specific type.
     */
    suspend fun mediaUpdateAsset(householdId: String, assetId: String, body: MediaAssetUpdateBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaUpdateAsset(householdId, assetId, body)))

}
