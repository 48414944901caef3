/*
 * Wraps each calendar endpoint as a suspend call: CalendarRequests builds the request, the
 * transport's JsonElement reply is awaited, and one shared Json decodes it into the method's
 * result type. Nothing is cached between calls.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

// Sends calendar API requests over the transport and decodes each JSON reply
// into its typed result.
class CalendarClient(
  private val transport: CalendarTransport,
  private val json: Json = Json {
    /**
     * Replies may carry fields the result types do not declare without failing decoding, but a
     * missing required field still throws a serialization exception.
     */
    ignoreUnknownKeys = true
  },
) {
  suspend fun config(): CalendarConfig =
    json.decodeFromJsonElement<CalendarConfig>(transport.send(CalendarRequests.config()))
  suspend fun sendCode(body: EmailBody): EmailResult =
    json.decodeFromJsonElement<EmailResult>(transport.send(CalendarRequests.sendCode(body)))
  // Code verification, refresh, identity-token and OAuth exchange all decode into the same
  // CalendarSession shape.
  suspend fun verifyCode(body: VerifyBody): CalendarSession =
    json.decodeFromJsonElement<CalendarSession>(transport.send(CalendarRequests.verifyCode(body)))
  suspend fun refreshSession(body: RefreshBody): CalendarSession =
    json.decodeFromJsonElement<CalendarSession>(transport.send(CalendarRequests.refreshSession(body)))
  suspend fun verifyIdentity(body: IdentityTokenBody): CalendarSession =
    json.decodeFromJsonElement<CalendarSession>(transport.send(CalendarRequests.verifyIdentity(body)))
  suspend fun exchangeOAuth(body: OAuthExchangeBody): CalendarSession =
    json.decodeFromJsonElement<CalendarSession>(transport.send(CalendarRequests.exchangeOAuth(body)))
  // Sign-out takes the same RefreshBody type as refreshSession.
  suspend fun signOut(body: RefreshBody): SignOutResult =
    json.decodeFromJsonElement<SignOutResult>(transport.send(CalendarRequests.signOut(body)))
  suspend fun me(): CalendarBoot =
    json.decodeFromJsonElement<CalendarBoot>(transport.send(CalendarRequests.me()))
  suspend fun deleteProduct(body: DeleteCalendarBody): DeletedResult =
    json.decodeFromJsonElement<DeletedResult>(transport.send(CalendarRequests.deleteProduct(body)))
  // Preview and apply share the CleanupImpact result type, and householdId goes to the request
  // builder separately from the body.
  suspend fun previewCleanup(householdId: String, body: CleanupScope): CleanupImpact =
    json.decodeFromJsonElement<CleanupImpact>(transport.send(CalendarRequests.previewCleanup(householdId, body)))
  suspend fun applyCleanup(householdId: String, body: CleanupApply): CleanupImpact =
    json.decodeFromJsonElement<CleanupImpact>(transport.send(CalendarRequests.applyCleanup(householdId, body)))
}
