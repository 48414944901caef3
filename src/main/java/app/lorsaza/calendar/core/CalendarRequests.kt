/*
 * Builds a descriptor for every call the client makes to the calendar backend. Each factory
 * returns a new CalendarAPIRequest that holds its own method name, a relative path, an HTTP verb,
 * a CalendarAccess level and a success status. Calls that carry a body also hold a JSON tree.
 * Caller-supplied ids are spliced into paths only after passing through segment, and optional
 * parameters go through query, so every variable part is percent-encoded and an empty or dot value
 * is rejected. Bodies become JsonElement values through one shared Json instance. No mutable state
 * is kept, so the factories may be called in any order.
 */
package app.lorsaza.calendar.core

import java.net.URLEncoder
import kotlinx.serialization.json.Json

/**
 * Namespace with no per-call state. Its only field is the immutable Json configuration, and each
 * factory builds a fresh CalendarAPIRequest from its arguments, with nothing cached between calls.
 * Invalid input is reported by throwing IllegalArgumentException from require before any request
 * object exists. The caller never gets a half-built descriptor.
 */
object CalendarRequests {
    /**
     * With encodeDefaults set to false, a body property that still holds its declared default is
     * left out of the JsonElement instead of being written out. For example, a field whose default
     * is null is simply absent from the JSON object. Changing this flag changes the shape of every
     * body built here, because all factories share this one instance.
     */
    private val wire = Json { encodeDefaults = false }
    // Encodes one path or query component; spaces become %20 and '*' is escaped as well.
    private fun segment(value: String): String { require(value.isNotEmpty() && value != "." && value != "..") { "Invalid Calendar path parameter." }; return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A") }
    /**
     * Turns ordered key/value pairs into a query string. Pairs whose value is null are dropped
     * first, which is how every optional parameter disappears. The remaining pairs keep their
     * order, have both key and value run through segment, and are joined with '&'. When nothing
     * remains the result is "", so the path never ends in a bare '?'. Example: [cursor to null]
     * gives "", and [from to "a b", to to "c"] gives "?from=a%20b&to=c". The !! cannot throw
     * because of the filter. A non-null empty value still reaches segment and fails its require.
     */
    private fun query(values: List<Pair<String, String?>>): String = values.filter { it.second != null }.joinToString("&") { "${segment(it.first)}=${segment(it.second!!)}" }.let { if (it.isEmpty()) "" else "?$it" }
    /**
     * Every factory follows the same shape: its own method name first, then a path with no leading
     * slash, the verb, the access level and the success status. Only calls with a body add a final
     * JsonElement argument. config is marked PUBLIC and has no body or path parameters, so it
     * cannot fail validation.
     */
    fun config() = CalendarAPIRequest("config", "config", "GET", CalendarAccess.PUBLIC, 200)
    /**
     * The auth factories from sendCode through exchangeOAuth are all PUBLIC POSTs. Each body is
     * encoded by the generated serializer of the parameter's declared type, so the JSON carries
     * exactly that type's non-default properties.
     */
    fun sendCode(body: EmailBody) = CalendarAPIRequest("sendCode", "auth/otp", "POST", CalendarAccess.PUBLIC, 200, wire.encodeToJsonElement(EmailBody.serializer(), body))
    fun verifyCode(body: VerifyBody) = CalendarAPIRequest("verifyCode", "auth/verify", "POST", CalendarAccess.PUBLIC, 200, wire.encodeToJsonElement(VerifyBody.serializer(), body))
    /**
     * refreshSession is PUBLIC, while signOut sends the same RefreshBody type to auth/logout under
     * USER access. The two differ only in path and access level, not in body shape.
     */
    fun refreshSession(body: RefreshBody) = CalendarAPIRequest("refreshSession", "auth/refresh", "POST", CalendarAccess.PUBLIC, 200, wire.encodeToJsonElement(RefreshBody.serializer(), body))
    fun startOAuth(body: OAuthStartBody) = CalendarAPIRequest("startOAuth", "auth/start", "POST", CalendarAccess.PUBLIC, 200, wire.encodeToJsonElement(OAuthStartBody.serializer(), body))
    fun verifyIdentity(body: IdentityTokenBody) = CalendarAPIRequest("verifyIdentity", "auth/id-token", "POST", CalendarAccess.PUBLIC, 200, wire.encodeToJsonElement(IdentityTokenBody.serializer(), body))
    fun exchangeOAuth(body: OAuthExchangeBody) = CalendarAPIRequest("exchangeOAuth", "auth/exchange", "POST", CalendarAccess.PUBLIC, 200, wire.encodeToJsonElement(OAuthExchangeBody.serializer(), body))
    /**
     * The id goes through segment. URLEncoder turns '/' into %2F and space into '+', which is then
     * rewritten to %20. A literal '+' in the input is already %2B before that rewrite, so only
     * spaces are affected. Example: "a b/c*" becomes "a%20b%2Fc%2A", so an id can never add extra
     * path levels. This GET and the POST below share one path and differ only by verb and body.
     */
    fun localAuthorization(authorizationId: String) = CalendarAPIRequest("localAuthorization", "auth/local/${segment(authorizationId)}", "GET", CalendarAccess.PUBLIC, 200)
    fun decideLocalAuthorization(authorizationId: String, body: LocalDecisionBody) = CalendarAPIRequest("decideLocalAuthorization", "auth/local/${segment(authorizationId)}", "POST", CalendarAccess.PUBLIC, 200, wire.encodeToJsonElement(LocalDecisionBody.serializer(), body))
    /**
     * signOut needs USER access, unlike the other auth/ factories above.
     */
    fun signOut(body: RefreshBody) = CalendarAPIRequest("signOut", "auth/logout", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RefreshBody.serializer(), body))
    /**
     * me, exportAccount and deleteProduct all address the signed-in user without a household id.
     * deleteProduct sends a DELETE with a body to the same "me" path that me reads with GET.
     */
    fun me() = CalendarAPIRequest("me", "me", "GET", CalendarAccess.USER, 200)
    fun exportAccount() = CalendarAPIRequest("exportAccount", "me/export", "GET", CalendarAccess.USER, 200)
    fun deleteProduct(body: DeleteCalendarBody) = CalendarAPIRequest("deleteProduct", "me", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(DeleteCalendarBody.serializer(), body))
    /**
     * deleteAccount targets "account" rather than "me" and uses its own DeleteAccountBody. This
     * keeps it separate from deleteProduct even though both are DELETEs with a body.
     */
    fun deleteAccount(body: DeleteAccountBody) = CalendarAPIRequest("deleteAccount", "account", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(DeleteAccountBody.serializer(), body))
    /**
     * households lists with GET, and createHousehold posts to the same path.
     */
    fun households() = CalendarAPIRequest("households", "households", "GET", CalendarAccess.USER, 200)
    /**
     * Built with 201 instead of 200. The only factories using 201 are createHousehold, addMember,
     * invite, beginPairing, createCalendarSource and enableHolidaySource, all of which create
     * something new.
     */
    fun createHousehold(body: HouseholdInput) = CalendarAPIRequest("createHousehold", "households", "POST", CalendarAccess.USER, 201, wire.encodeToJsonElement(HouseholdInput.serializer(), body))
    fun acceptInvitation(body: AcceptInvitationBody) = CalendarAPIRequest("acceptInvitation", "invitations/accept", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(AcceptInvitationBody.serializer(), body))
    /**
     * Starts the household-scoped group: the household id becomes the segment right after
     * "households/". An empty id, ".", or ".." makes segment's require throw before a request is
     * built. Example: id "h 1" gives "households/h%201/snapshot".
     */
    fun snapshot(householdId: String) = CalendarAPIRequest("snapshot", "households/${segment(householdId)}/snapshot", "GET", CalendarAccess.USER, 200)
    fun exportHousehold(householdId: String) = CalendarAPIRequest("exportHousehold", "households/${segment(householdId)}/export", "GET", CalendarAccess.USER, 200)
    /**
     * updateHousehold and updateMember use PATCH with their own edit bodies. updateMember's path
     * nests the encoded member id under the encoded household id.
     */
    fun updateHousehold(householdId: String, body: EditHouseholdBody) = CalendarAPIRequest("updateHousehold", "households/${segment(householdId)}", "PATCH", CalendarAccess.USER, 200, wire.encodeToJsonElement(EditHouseholdBody.serializer(), body))
    fun updateMember(householdId: String, memberId: String, body: EditMemberBody) = CalendarAPIRequest("updateMember", "households/${segment(householdId)}/members/${segment(memberId)}", "PATCH", CalendarAccess.USER, 200, wire.encodeToJsonElement(EditMemberBody.serializer(), body))
    fun invitations(householdId: String) = CalendarAPIRequest("invitations", "households/${segment(householdId)}/invitations", "GET", CalendarAccess.USER, 200)
    /**
     * Revocations by id send a RequestIdentity body even with DELETE. The same body type is reused
     * by revokeMember, revokeDevice, refundReward, completeIntegrationOAuth and revokeSupport.
     */
    fun revokeInvitation(householdId: String, invitationId: String, body: RequestIdentity) = CalendarAPIRequest("revokeInvitation", "households/${segment(householdId)}/invitations/${segment(invitationId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(RequestIdentity.serializer(), body))
    /**
     * POST with no body argument, so the request holds no JSON. parentLock, parentSuspend and
     * billingBinding are the other bodiless POSTs.
     */
    fun parentChallenge(householdId: String) = CalendarAPIRequest("parentChallenge", "households/${segment(householdId)}/parent/challenge", "POST", CalendarAccess.USER, 200)
    fun parentVerify(householdId: String, body: ParentVerifyBody) = CalendarAPIRequest("parentVerify", "households/${segment(householdId)}/parent/verify", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(ParentVerifyBody.serializer(), body))
    /**
     * parentLock and parentSuspend live under me/parent and take no household id. parentChallenge
     * and parentVerify, by contrast, are household-scoped.
     */
    fun parentLock() = CalendarAPIRequest("parentLock", "me/parent/lock", "POST", CalendarAccess.USER, 200)
    fun parentSuspend() = CalendarAPIRequest("parentSuspend", "me/parent/suspend", "POST", CalendarAccess.USER, 200)
    /**
     * GET lists candidates and POST to the same photo-members path imports them with a
     * PhotoMemberImportBody.
     */
    fun photoMemberCandidates(householdId: String) = CalendarAPIRequest("photoMemberCandidates", "households/${segment(householdId)}/photo-members", "GET", CalendarAccess.USER, 200)
    fun importPhotoMembers(householdId: String, body: PhotoMemberImportBody) = CalendarAPIRequest("importPhotoMembers", "households/${segment(householdId)}/photo-members", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(PhotoMemberImportBody.serializer(), body))
    /**
     * kind must be one of twelve exact, case-sensitive names. Anything else, such as "Event" or
     * "", throws IllegalArgumentException with "Unsupported record kind." before the path is
     * built. All allowed names are plain letters, so segment leaves them unchanged. Example: kind
     * "taskTemplate" and household "h1" give "households/h1/records/taskTemplate". The allowed
     * list is rebuilt on every call.
     */
    fun saveRecord(householdId: String, kind: String, body: RecordMutation): CalendarAPIRequest { require(kind in listOf("event","category","task","list","item","recipe","meal","reward","taskTemplate","listTemplate","mealPreferences","collaborationBatch")) { "Unsupported record kind." }; return CalendarAPIRequest("saveRecord", "households/${segment(householdId)}/records/${segment(kind)}", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RecordMutation.serializer(), body)) }
    /**
     * deleteRecord puts a record id, not a kind, after records/, so no kind check applies here.
     * Only segment's empty and dot checks guard the id.
     */
    fun deleteRecord(householdId: String, recordId: String, body: DeleteRecordBody) = CalendarAPIRequest("deleteRecord", "households/${segment(householdId)}/records/${segment(recordId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(DeleteRecordBody.serializer(), body))
    /**
     * completeTask and redeemReward address one task or reward by id and POST an action-specific
     * body to a fixed trailing verb segment.
     */
    fun completeTask(householdId: String, taskId: String, body: TaskCompletionBody) = CalendarAPIRequest("completeTask", "households/${segment(householdId)}/tasks/${segment(taskId)}/complete", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(TaskCompletionBody.serializer(), body))
    fun redeemReward(householdId: String, rewardId: String, body: RedeemBody) = CalendarAPIRequest("redeemReward", "households/${segment(householdId)}/rewards/${segment(rewardId)}/redeem", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RedeemBody.serializer(), body))
    /**
     * ledger reads the whole ledger with GET. Filtered reads go through ledgerQuery as a POST with
     * a RewardLedgerQuery body.
     */
    fun ledger(householdId: String) = CalendarAPIRequest("ledger", "households/${segment(householdId)}/ledger", "GET", CalendarAccess.USER, 200)
    fun adjustPoints(householdId: String, body: AdjustPointsBody) = CalendarAPIRequest("adjustPoints", "households/${segment(householdId)}/points", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(AdjustPointsBody.serializer(), body))
    /**
     * refundReward addresses a ledger entry id rather than a reward id.
     */
    fun refundReward(householdId: String, entryId: String, body: RequestIdentity) = CalendarAPIRequest("refundReward", "households/${segment(householdId)}/ledger/${segment(entryId)}/refund", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RequestIdentity.serializer(), body))
    fun recipeShopping(householdId: String, recipeId: String, body: RecipeShoppingBody) = CalendarAPIRequest("recipeShopping", "households/${segment(householdId)}/recipes/${segment(recipeId)}/shopping", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RecipeShoppingBody.serializer(), body))
    /**
     * Household copy uses the path meals/copy-week. displayCopyMeals sends the same CopyMealsBody
     * type to display/meals/copy.
     */
    fun copyMeals(householdId: String, body: CopyMealsBody) = CalendarAPIRequest("copyMeals", "households/${segment(householdId)}/meals/copy-week", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(CopyMealsBody.serializer(), body))
    /**
     * Cleanup is split into preview and apply, each with its own body type (CleanupScope, then
     * CleanupApply).
     */
    fun previewCleanup(householdId: String, body: CleanupScope) = CalendarAPIRequest("previewCleanup", "households/${segment(householdId)}/cleanup/preview", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(CleanupScope.serializer(), body))
    fun applyCleanup(householdId: String, body: CleanupApply) = CalendarAPIRequest("applyCleanup", "households/${segment(householdId)}/cleanup/apply", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(CleanupApply.serializer(), body))
    /**
     * importICS sends the import payload as a JSON body.
     */
    fun importICS(householdId: String, body: ImportICSBody) = CalendarAPIRequest("importICS", "households/${segment(householdId)}/import-ics", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(ImportICSBody.serializer(), body))
    /**
     * addMember and invite are the household-scoped creates that expect 201.
     */
    fun addMember(householdId: String, body: AddMemberBody) = CalendarAPIRequest("addMember", "households/${segment(householdId)}/members", "POST", CalendarAccess.USER, 201, wire.encodeToJsonElement(AddMemberBody.serializer(), body))
    fun revokeMember(householdId: String, memberId: String, body: RequestIdentity) = CalendarAPIRequest("revokeMember", "households/${segment(householdId)}/members/${segment(memberId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(RequestIdentity.serializer(), body))
    fun invite(householdId: String, body: InviteBody) = CalendarAPIRequest("invite", "households/${segment(householdId)}/invitations", "POST", CalendarAccess.USER, 201, wire.encodeToJsonElement(InviteBody.serializer(), body))
    /**
     * claimPairing is household-scoped and needs USER access, whereas the pairing lifecycle
     * factories below are PUBLIC.
     */
    fun claimPairing(householdId: String, body: ClaimPairingBody) = CalendarAPIRequest("claimPairing", "households/${segment(householdId)}/pair", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(ClaimPairingBody.serializer(), body))
    fun revokeDevice(householdId: String, deviceId: String, body: RequestIdentity) = CalendarAPIRequest("revokeDevice", "households/${segment(householdId)}/devices/${segment(deviceId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(RequestIdentity.serializer(), body))
    /**
     * beginPairing is PUBLIC and expects 201. It has no id, so nothing is validated beyond
     * serialization of the body.
     */
    fun beginPairing(body: PairingStart) = CalendarAPIRequest("beginPairing", "pairings", "POST", CalendarAccess.PUBLIC, 201, wire.encodeToJsonElement(PairingStart.serializer(), body))
    /**
     * The status check is a POST carrying a PairingVerifier body rather than a GET. cancelPairing
     * sends the same body type to the sibling cancel path.
     */
    fun pairingStatus(pairingId: String, body: PairingVerifier) = CalendarAPIRequest("pairingStatus", "pairings/${segment(pairingId)}/status", "POST", CalendarAccess.PUBLIC, 200, wire.encodeToJsonElement(PairingVerifier.serializer(), body))
    fun confirmPairing(pairingId: String, body: PairingConfirm) = CalendarAPIRequest("confirmPairing", "pairings/${segment(pairingId)}/confirm", "POST", CalendarAccess.PUBLIC, 200, wire.encodeToJsonElement(PairingConfirm.serializer(), body))
    fun cancelPairing(pairingId: String, body: PairingVerifier) = CalendarAPIRequest("cancelPairing", "pairings/${segment(pairingId)}/cancel", "POST", CalendarAccess.PUBLIC, 200, wire.encodeToJsonElement(PairingVerifier.serializer(), body))
    /**
     * Starts the DISPLAY group: paths begin with "display/" and carry no household id, so these
     * factories take only the remaining ids and bodies.
     */
    fun displayState() = CalendarAPIRequest("displayState", "display/state", "GET", CalendarAccess.DISPLAY, 200)
    fun displaySnapshot() = CalendarAPIRequest("displaySnapshot", "display/snapshot", "GET", CalendarAccess.DISPLAY, 200)
    fun displayHeartbeat(body: DeviceHeartbeat) = CalendarAPIRequest("displayHeartbeat", "display/heartbeat", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(DeviceHeartbeat.serializer(), body))
    /**
     * cursor is a Long or null. Null drops the parameter, giving "households/h1/changes". A value
     * of 42 gives "households/h1/changes?cursor=42", and -1 gives "?cursor=-1", because URLEncoder
     * leaves '-' and digits unchanged.
     */
    fun changes(householdId: String, cursor: Long? = null) = CalendarAPIRequest("changes", "households/${segment(householdId)}/changes${query(listOf("cursor" to cursor?.toString()))}", "GET", CalendarAccess.USER, 200)
    /**
     * Both from and to are non-null, so the query always has exactly two parameters in that order.
     * An empty value throws in segment. Characters such as ':' become %3A and '+' becomes %2B, so
     * timestamps with offsets are sent encoded.
     */
    fun occurrences(householdId: String, from: String, to: String) = CalendarAPIRequest("occurrences", "households/${segment(householdId)}/occurrences${query(listOf("from" to from, "to" to to))}", "GET", CalendarAccess.USER, 200)
    /**
     * Display variant of occurrences, with the same query rules and no household segment.
     */
    fun displayOccurrences(from: String, to: String) = CalendarAPIRequest("displayOccurrences", "display/occurrences${query(listOf("from" to from, "to" to to))}", "GET", CalendarAccess.DISPLAY, 200)
    /**
     * managedDevices lists with GET. updateDevice PATCHes and revokeDevice DELETEs the same
     * devices/{id} path.
     */
    fun managedDevices(householdId: String) = CalendarAPIRequest("managedDevices", "households/${segment(householdId)}/devices", "GET", CalendarAccess.USER, 200)
    fun updateDevice(householdId: String, deviceId: String, body: DeviceUpdateBody) = CalendarAPIRequest("updateDevice", "households/${segment(householdId)}/devices/${segment(deviceId)}", "PATCH", CalendarAccess.USER, 200, wire.encodeToJsonElement(DeviceUpdateBody.serializer(), body))
    /**
     * Calendar sources follow the list GET, create POST (201), PATCH edit and DELETE archive
     * pattern on households/{id}/calendars.
     */
    fun calendarSources(householdId: String) = CalendarAPIRequest("calendarSources", "households/${segment(householdId)}/calendars", "GET", CalendarAccess.USER, 200)
    fun createCalendarSource(householdId: String, body: CalendarCreateBody) = CalendarAPIRequest("createCalendarSource", "households/${segment(householdId)}/calendars", "POST", CalendarAccess.USER, 201, wire.encodeToJsonElement(CalendarCreateBody.serializer(), body))
    fun updateCalendarSource(householdId: String, calendarId: String, body: CalendarEditBody) = CalendarAPIRequest("updateCalendarSource", "households/${segment(householdId)}/calendars/${segment(calendarId)}", "PATCH", CalendarAccess.USER, 200, wire.encodeToJsonElement(CalendarEditBody.serializer(), body))
    /**
     * Archiving uses DELETE with a VersionedRequest body, so the request carries version data
     * alongside the id.
     */
    fun archiveCalendarSource(householdId: String, calendarId: String, body: VersionedRequest) = CalendarAPIRequest("archiveCalendarSource", "households/${segment(householdId)}/calendars/${segment(calendarId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(VersionedRequest.serializer(), body))
    /**
     * Event queries use POST with an EventQueryBody rather than query parameters.
     */
    fun queryEvents(householdId: String, body: EventQueryBody) = CalendarAPIRequest("queryEvents", "households/${segment(householdId)}/events/query", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(EventQueryBody.serializer(), body))
    /**
     * includeFolds is optional. Null omits it, and true gives "?includeFolds=true" appended after
     * the fixed event-suggestion path.
     */
    fun suggestEvent(householdId: String, body: AiEventDraftBody, includeFolds: Boolean? = null) = CalendarAPIRequest("suggestEvent", "households/${segment(householdId)}/event-suggestion${query(listOf("includeFolds" to includeFolds?.toString()))}", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(AiEventDraftBody.serializer(), body))
    /**
     * The voice transcript call uses its own AiVoiceBody and has no query parameters.
     */
    fun transcribeEventVoice(householdId: String, body: AiVoiceBody) = CalendarAPIRequest("transcribeEventVoice", "households/${segment(householdId)}/event-transcript", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(AiVoiceBody.serializer(), body))
    fun previewEvent(householdId: String, body: EventPreviewBody) = CalendarAPIRequest("previewEvent", "households/${segment(householdId)}/events/preview", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(EventPreviewBody.serializer(), body))
    /**
     * editEvent, deleteEvent and restoreOccurrence are keyed by series id. Edit and delete share
     * the path and differ by verb (PATCH or DELETE) and body type.
     */
    fun editEvent(householdId: String, seriesId: String, body: EventEditBody) = CalendarAPIRequest("editEvent", "households/${segment(householdId)}/events/${segment(seriesId)}", "PATCH", CalendarAccess.USER, 200, wire.encodeToJsonElement(EventEditBody.serializer(), body))
    fun deleteEvent(householdId: String, seriesId: String, body: EventDeleteBody) = CalendarAPIRequest("deleteEvent", "households/${segment(householdId)}/events/${segment(seriesId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(EventDeleteBody.serializer(), body))
    fun restoreOccurrence(householdId: String, seriesId: String, body: EventRestoreBody) = CalendarAPIRequest("restoreOccurrence", "households/${segment(householdId)}/events/${segment(seriesId)}/restore", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(EventRestoreBody.serializer(), body))
    /**
     * holidaySources is PUBLIC and household-independent. Enabling one is household-scoped, needs
     * USER access and expects 201.
     */
    fun holidaySources() = CalendarAPIRequest("holidaySources", "holiday-sources", "GET", CalendarAccess.PUBLIC, 200)
    fun enableHolidaySource(householdId: String, body: EnableHolidayBody) = CalendarAPIRequest("enableHolidaySource", "households/${segment(householdId)}/holiday-sources", "POST", CalendarAccess.USER, 201, wire.encodeToJsonElement(EnableHolidayBody.serializer(), body))
    /**
     * sync and watch both POST to the household. They differ in path and body type (SyncRequest,
     * then WatchRequest).
     */
    fun sync(householdId: String, body: SyncRequest) = CalendarAPIRequest("sync", "households/${segment(householdId)}/sync", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(SyncRequest.serializer(), body))
    fun watch(householdId: String, body: WatchRequest) = CalendarAPIRequest("watch", "households/${segment(householdId)}/watch", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(WatchRequest.serializer(), body))
    /**
     * Display copy of suggestEvent, with the same optional includeFolds handling and no household
     * id.
     */
    fun displaySuggestEvent(body: AiEventDraftBody, includeFolds: Boolean? = null) = CalendarAPIRequest("displaySuggestEvent", "display/event-suggestion${query(listOf("includeFolds" to includeFolds?.toString()))}", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(AiEventDraftBody.serializer(), body))
    fun displayTranscribeEventVoice(body: AiVoiceBody) = CalendarAPIRequest("displayTranscribeEventVoice", "display/event-transcript", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(AiVoiceBody.serializer(), body))
    /**
     * includeState is optional. Null gives "display/sync", and false gives
     * "display/sync?includeState=false".
     */
    fun displaySync(body: SyncRequest, includeState: Boolean? = null) = CalendarAPIRequest("displaySync", "display/sync${query(listOf("includeState" to includeState?.toString()))}", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(SyncRequest.serializer(), body))
    /**
     * Same check as saveRecord but with eleven names: "category" is absent. So
     * displaySaveRecord("category", body) throws IllegalArgumentException while saveRecord accepts
     * it. Accepted kinds pass through segment unchanged, for example "display/records/meal".
     */
    fun displaySaveRecord(kind: String, body: RecordMutation): CalendarAPIRequest { require(kind in listOf("event","task","list","item","recipe","meal","reward","taskTemplate","listTemplate","mealPreferences","collaborationBatch")) { "Unsupported record kind." }; return CalendarAPIRequest("displaySaveRecord", "display/records/${segment(kind)}", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(RecordMutation.serializer(), body)) }
    /**
     * Display record deletion addresses the record id directly under display/records, with no kind
     * check.
     */
    fun displayDeleteRecord(recordId: String, body: DeleteRecordBody) = CalendarAPIRequest("displayDeleteRecord", "display/records/${segment(recordId)}", "DELETE", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(DeleteRecordBody.serializer(), body))
    /**
     * Display event edit and delete share display/events/{seriesId} and differ by verb.
     */
    fun displayEditEvent(seriesId: String, body: EventEditBody) = CalendarAPIRequest("displayEditEvent", "display/events/${segment(seriesId)}", "PATCH", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(EventEditBody.serializer(), body))
    fun displayDeleteEvent(seriesId: String, body: EventDeleteBody) = CalendarAPIRequest("displayDeleteEvent", "display/events/${segment(seriesId)}", "DELETE", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(EventDeleteBody.serializer(), body))
    /**
     * The display task path is keyed by a record id and uses the same TaskCompletionBody as
     * completeTask.
     */
    fun displayCompleteTask(recordId: String, body: TaskCompletionBody) = CalendarAPIRequest("displayCompleteTask", "display/tasks/${segment(recordId)}/complete", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(TaskCompletionBody.serializer(), body))
    fun displayCopyMeals(body: CopyMealsBody) = CalendarAPIRequest("displayCopyMeals", "display/meals/copy", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(CopyMealsBody.serializer(), body))
    fun displayRecipeShopping(recordId: String, body: RecipeShoppingBody) = CalendarAPIRequest("displayRecipeShopping", "display/recipes/${segment(recordId)}/shopping", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(RecipeShoppingBody.serializer(), body))
    /**
     * displayPreferences is a PATCH, the only display call that updates settings other than media.
     */
    fun displayPreferences(body: DisplayPreferencesBody) = CalendarAPIRequest("displayPreferences", "display/preferences", "PATCH", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(DisplayPreferencesBody.serializer(), body))
    /**
     * Integrations: list with GET, then start an OAuth flow whose flow id is later read and
     * completed under integrations/flows/{flowId}.
     */
    fun listIntegrations(householdId: String) = CalendarAPIRequest("listIntegrations", "households/${segment(householdId)}/integrations", "GET", CalendarAccess.USER, 200)
    fun startIntegrationOAuth(householdId: String, body: IntegrationAuthorizeBody) = CalendarAPIRequest("startIntegrationOAuth", "households/${segment(householdId)}/integrations/authorize", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(IntegrationAuthorizeBody.serializer(), body))
    /**
     * integrationFlow reads a flow by id with no body. completeIntegrationOAuth POSTs a
     * RequestIdentity to the same flow's complete path.
     */
    fun integrationFlow(householdId: String, flowId: String) = CalendarAPIRequest("integrationFlow", "households/${segment(householdId)}/integrations/flows/${segment(flowId)}", "GET", CalendarAccess.USER, 200)
    fun completeIntegrationOAuth(householdId: String, flowId: String, body: RequestIdentity) = CalendarAPIRequest("completeIntegrationOAuth", "households/${segment(householdId)}/integrations/flows/${segment(flowId)}/complete", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RequestIdentity.serializer(), body))
    /**
     * Feed subscription has a preview step and a subscribe step, with separate body types.
     */
    fun previewCalendarFeed(householdId: String, body: IntegrationFeedPreviewBody) = CalendarAPIRequest("previewCalendarFeed", "households/${segment(householdId)}/integrations/feeds/preview", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(IntegrationFeedPreviewBody.serializer(), body))
    fun subscribeCalendarFeed(householdId: String, body: IntegrationFeedBody) = CalendarAPIRequest("subscribeCalendarFeed", "households/${segment(householdId)}/integrations/feeds", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(IntegrationFeedBody.serializer(), body))
    /**
     * Connection-scoped operations put the encoded connection id directly after integrations/.
     * syncIntegration and disconnectIntegration share IntegrationCommandBody; disconnect uses
     * DELETE on the bare connection path.
     */
    fun selectIntegrationCalendars(householdId: String, connectionId: String, body: IntegrationSelectionBody) = CalendarAPIRequest("selectIntegrationCalendars", "households/${segment(householdId)}/integrations/${segment(connectionId)}/calendars", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(IntegrationSelectionBody.serializer(), body))
    fun syncIntegration(householdId: String, connectionId: String, body: IntegrationCommandBody) = CalendarAPIRequest("syncIntegration", "households/${segment(householdId)}/integrations/${segment(connectionId)}/sync", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(IntegrationCommandBody.serializer(), body))
    fun disconnectIntegration(householdId: String, connectionId: String, body: IntegrationCommandBody) = CalendarAPIRequest("disconnectIntegration", "households/${segment(householdId)}/integrations/${segment(connectionId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(IntegrationCommandBody.serializer(), body))
    /**
     * Pending writes for a connection are listed with GET. Each one is resolved by id with an
     * IntegrationResolveBody POST.
     */
    fun integrationWrites(householdId: String, connectionId: String) = CalendarAPIRequest("integrationWrites", "households/${segment(householdId)}/integrations/${segment(connectionId)}/writes", "GET", CalendarAccess.USER, 200)
    fun resolveIntegrationWrite(householdId: String, connectionId: String, writeId: String, body: IntegrationResolveBody) = CalendarAPIRequest("resolveIntegrationWrite", "households/${segment(householdId)}/integrations/${segment(connectionId)}/writes/${segment(writeId)}/resolve", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(IntegrationResolveBody.serializer(), body))
    /**
     * Reminder endpoints are registered with PUT. Inbox reads and removal address an installation
     * id, and removal is a DELETE without a body.
     */
    fun registerReminderEndpoint(householdId: String, body: ReminderRegistration) = CalendarAPIRequest("registerReminderEndpoint", "households/${segment(householdId)}/reminders", "PUT", CalendarAccess.USER, 200, wire.encodeToJsonElement(ReminderRegistration.serializer(), body))
    fun reminderInbox(householdId: String, installationId: String) = CalendarAPIRequest("reminderInbox", "households/${segment(householdId)}/reminders/${segment(installationId)}", "GET", CalendarAccess.USER, 200)
    fun removeReminderEndpoint(householdId: String, installationId: String) = CalendarAPIRequest("removeReminderEndpoint", "households/${segment(householdId)}/reminders/${segment(installationId)}", "DELETE", CalendarAccess.USER, 200)
    /**
     * Acting on a reminder nests the delivery id directly after the installation id, with no
     * literal segment between them.
     */
    fun actOnReminder(householdId: String, installationId: String, deliveryId: String, body: ReminderActionBody) = CalendarAPIRequest("actOnReminder", "households/${segment(householdId)}/reminders/${segment(installationId)}/${segment(deliveryId)}", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(ReminderActionBody.serializer(), body))
    /**
     * Display reminder factories repeat the household ones, with display/ in place of
     * households/{id}.
     */
    fun displayRegisterReminderEndpoint(body: ReminderRegistration) = CalendarAPIRequest("displayRegisterReminderEndpoint", "display/reminders", "PUT", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(ReminderRegistration.serializer(), body))
    fun displayReminderInbox(installationId: String) = CalendarAPIRequest("displayReminderInbox", "display/reminders/${segment(installationId)}", "GET", CalendarAccess.DISPLAY, 200)
    fun displayRemoveReminderEndpoint(installationId: String) = CalendarAPIRequest("displayRemoveReminderEndpoint", "display/reminders/${segment(installationId)}", "DELETE", CalendarAccess.DISPLAY, 200)
    fun displayActOnReminder(installationId: String, deliveryId: String, body: ReminderActionBody) = CalendarAPIRequest("displayActOnReminder", "display/reminders/${segment(installationId)}/${segment(deliveryId)}", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(ReminderActionBody.serializer(), body))
    /**
     * Task occurrences: actions and history are POSTs keyed by record id, and queries POST a body
     * to task-occurrences/query.
     */
    fun taskAction(householdId: String, recordId: String, body: TaskActionBody) = CalendarAPIRequest("taskAction", "households/${segment(householdId)}/task-occurrences/${segment(recordId)}/actions", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(TaskActionBody.serializer(), body))
    fun taskQuery(householdId: String, body: TaskQueryBody) = CalendarAPIRequest("taskQuery", "households/${segment(householdId)}/task-occurrences/query", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(TaskQueryBody.serializer(), body))
    fun taskHistory(householdId: String, recordId: String, body: TaskHistoryBody) = CalendarAPIRequest("taskHistory", "households/${segment(householdId)}/task-occurrences/${segment(recordId)}/history", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(TaskHistoryBody.serializer(), body))
    /**
     * Display task factories mirror taskAction, taskQuery and taskHistory without a household id.
     */
    fun displayTaskAction(recordId: String, body: TaskActionBody) = CalendarAPIRequest("displayTaskAction", "display/task-occurrences/${segment(recordId)}/actions", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(TaskActionBody.serializer(), body))
    fun displayTaskQuery(body: TaskQueryBody) = CalendarAPIRequest("displayTaskQuery", "display/task-occurrences/query", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(TaskQueryBody.serializer(), body))
    fun displayTaskHistory(recordId: String, body: TaskHistoryBody) = CalendarAPIRequest("displayTaskHistory", "display/task-occurrences/${segment(recordId)}/history", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(TaskHistoryBody.serializer(), body))
    /**
     * Reward requests are keyed by reward id. Actions and history on redemptions are keyed by a
     * redemption record id under reward-redemptions.
     */
    fun rewardRequest(householdId: String, rewardId: String, body: RewardRequestBody) = CalendarAPIRequest("rewardRequest", "households/${segment(householdId)}/rewards/${segment(rewardId)}/requests", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RewardRequestBody.serializer(), body))
    fun displayRewardRequest(rewardId: String, body: RewardRequestBody) = CalendarAPIRequest("displayRewardRequest", "display/rewards/${segment(rewardId)}/requests", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(RewardRequestBody.serializer(), body))
    fun rewardAction(householdId: String, recordId: String, body: RewardActionBody) = CalendarAPIRequest("rewardAction", "households/${segment(householdId)}/reward-redemptions/${segment(recordId)}/actions", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RewardActionBody.serializer(), body))
    fun displayRewardAction(recordId: String, body: RewardActionBody) = CalendarAPIRequest("displayRewardAction", "display/reward-redemptions/${segment(recordId)}/actions", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(RewardActionBody.serializer(), body))
    /**
     * rewardHistory and displayRewardHistory reuse TaskHistoryBody rather than a reward-specific
     * type.
     */
    fun rewardHistory(householdId: String, recordId: String, body: TaskHistoryBody) = CalendarAPIRequest("rewardHistory", "households/${segment(householdId)}/reward-redemptions/${segment(recordId)}/history", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(TaskHistoryBody.serializer(), body))
    fun displayRewardHistory(recordId: String, body: TaskHistoryBody) = CalendarAPIRequest("displayRewardHistory", "display/reward-redemptions/${segment(recordId)}/history", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(TaskHistoryBody.serializer(), body))
    /**
     * rewardQuery and displayRewardQuery POST a RewardQueryBody to reward-redemptions/query.
     */
    fun rewardQuery(householdId: String, body: RewardQueryBody) = CalendarAPIRequest("rewardQuery", "households/${segment(householdId)}/reward-redemptions/query", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RewardQueryBody.serializer(), body))
    fun displayRewardQuery(body: RewardQueryBody) = CalendarAPIRequest("displayRewardQuery", "display/reward-redemptions/query", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(RewardQueryBody.serializer(), body))
    /**
     * ledgerQuery has a display twin, displayLedgerQuery.
     */
    fun ledgerQuery(householdId: String, body: RewardLedgerQuery) = CalendarAPIRequest("ledgerQuery", "households/${segment(householdId)}/ledger/query", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RewardLedgerQuery.serializer(), body))
    fun displayLedgerQuery(body: RewardLedgerQuery) = CalendarAPIRequest("displayLedgerQuery", "display/ledger/query", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(RewardLedgerQuery.serializer(), body))
    /**
     * ledgerAction POSTs to ledger/actions and has no DISPLAY counterpart in this object.
     */
    fun ledgerAction(householdId: String, body: LedgerActionBody) = CalendarAPIRequest("ledgerAction", "households/${segment(householdId)}/ledger/actions", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(LedgerActionBody.serializer(), body))
    /**
     * Collaboration works in three steps: preview, apply, and undo by batch id. Each has its own
     * body type and a display twin below.
     */
    fun collaborationPreview(householdId: String, body: CollaborationPreviewBody) = CalendarAPIRequest("collaborationPreview", "households/${segment(householdId)}/collaboration/preview", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(CollaborationPreviewBody.serializer(), body))
    fun collaborationApply(householdId: String, body: CollaborationApplyBody) = CalendarAPIRequest("collaborationApply", "households/${segment(householdId)}/collaboration/apply", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(CollaborationApplyBody.serializer(), body))
    fun collaborationUndo(householdId: String, batchId: String, body: CollaborationUndoBody) = CalendarAPIRequest("collaborationUndo", "households/${segment(householdId)}/collaboration/${segment(batchId)}/undo", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(CollaborationUndoBody.serializer(), body))
    /**
     * Display collaboration factories mirror the household ones, and undo is keyed by the encoded
     * batch id.
     */
    fun displayCollaborationPreview(body: CollaborationPreviewBody) = CalendarAPIRequest("displayCollaborationPreview", "display/collaboration/preview", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(CollaborationPreviewBody.serializer(), body))
    fun displayCollaborationApply(body: CollaborationApplyBody) = CalendarAPIRequest("displayCollaborationApply", "display/collaboration/apply", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(CollaborationApplyBody.serializer(), body))
    fun displayCollaborationUndo(batchId: String, body: CollaborationUndoBody) = CalendarAPIRequest("displayCollaborationUndo", "display/collaboration/${segment(batchId)}/undo", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(CollaborationUndoBody.serializer(), body))
    /**
     * Media uploads: mediaBegin posts to media/uploads. Status, part-target and complete all
     * address the same caller-supplied upload id beneath that path.
     */
    fun mediaBegin(householdId: String, body: MediaUploadBegin) = CalendarAPIRequest("mediaBegin", "households/${segment(householdId)}/media/uploads", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaUploadBegin.serializer(), body))
    fun mediaUploadStatus(householdId: String, uploadId: String) = CalendarAPIRequest("mediaUploadStatus", "households/${segment(householdId)}/media/uploads/${segment(uploadId)}", "GET", CalendarAccess.USER, 200)
    /**
     * Each part target is requested with a MediaPartRequest body, and mediaComplete sends a
     * MediaCompleteBody to the upload's complete path.
     */
    fun mediaPartTarget(householdId: String, uploadId: String, body: MediaPartRequest) = CalendarAPIRequest("mediaPartTarget", "households/${segment(householdId)}/media/uploads/${segment(uploadId)}/part-target", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaPartRequest.serializer(), body))
    fun mediaComplete(householdId: String, uploadId: String, body: MediaCompleteBody) = CalendarAPIRequest("mediaComplete", "households/${segment(householdId)}/media/uploads/${segment(uploadId)}/complete", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaCompleteBody.serializer(), body))
    /**
     * Asset deletion and retry share MediaMutationBody, as do album deletion, trash restore and
     * purge, and original deletion.
     */
    fun mediaDeleteAsset(householdId: String, assetId: String, body: MediaMutationBody) = CalendarAPIRequest("mediaDeleteAsset", "households/${segment(householdId)}/media/assets/${segment(assetId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaMutationBody.serializer(), body))
    fun mediaRetry(householdId: String, assetId: String, body: MediaMutationBody) = CalendarAPIRequest("mediaRetry", "households/${segment(householdId)}/media/assets/${segment(assetId)}/retry", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaMutationBody.serializer(), body))
    /**
     * Albums are saved by POST to media/albums with a MediaAlbumMutation and deleted by id.
     */
    fun mediaSaveAlbum(householdId: String, body: MediaAlbumMutation) = CalendarAPIRequest("mediaSaveAlbum", "households/${segment(householdId)}/media/albums", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaAlbumMutation.serializer(), body))
    fun mediaDeleteAlbum(householdId: String, albumId: String, body: MediaMutationBody) = CalendarAPIRequest("mediaDeleteAlbum", "households/${segment(householdId)}/media/albums/${segment(albumId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaMutationBody.serializer(), body))
    /**
     * mediaUsage is a bodiless GET for the household.
     */
    fun mediaUsage(householdId: String) = CalendarAPIRequest("mediaUsage", "households/${segment(householdId)}/media/usage", "GET", CalendarAccess.USER, 200)
    fun mediaReceipt(householdId: String, body: MediaReceiptBody) = CalendarAPIRequest("mediaReceipt", "households/${segment(householdId)}/media/receipts", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaReceiptBody.serializer(), body))
    /**
     * cursor is already a String, so cursor?.toString() returns the same text. Null omits the
     * parameter, while an empty string is passed to segment and throws.
     */
    fun mediaHistory(householdId: String, cursor: String? = null) = CalendarAPIRequest("mediaHistory", "households/${segment(householdId)}/media/history${query(listOf("cursor" to cursor?.toString()))}", "GET", CalendarAccess.USER, 200)
    /**
     * variant is optional. Null requests "…/download", and "thumb" requests
     * "…/download?variant=thumb".
     */
    fun mediaDownload(householdId: String, assetId: String, variant: String? = null) = CalendarAPIRequest("mediaDownload", "households/${segment(householdId)}/media/assets/${segment(assetId)}/download${query(listOf("variant" to variant?.toString()))}", "GET", CalendarAccess.USER, 200)
    /**
     * Display media factories repeat the household media calls, with display/media in place of
     * households/{id}/media.
     */
    fun displayMediaBegin(body: MediaUploadBegin) = CalendarAPIRequest("displayMediaBegin", "display/media/uploads", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(MediaUploadBegin.serializer(), body))
    fun displayMediaUploadStatus(uploadId: String) = CalendarAPIRequest("displayMediaUploadStatus", "display/media/uploads/${segment(uploadId)}", "GET", CalendarAccess.DISPLAY, 200)
    fun displayMediaPartTarget(uploadId: String, body: MediaPartRequest) = CalendarAPIRequest("displayMediaPartTarget", "display/media/uploads/${segment(uploadId)}/part-target", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(MediaPartRequest.serializer(), body))
    fun displayMediaComplete(uploadId: String, body: MediaCompleteBody) = CalendarAPIRequest("displayMediaComplete", "display/media/uploads/${segment(uploadId)}/complete", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(MediaCompleteBody.serializer(), body))
    fun displayMediaDeleteAsset(assetId: String, body: MediaMutationBody) = CalendarAPIRequest("displayMediaDeleteAsset", "display/media/assets/${segment(assetId)}", "DELETE", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(MediaMutationBody.serializer(), body))
    fun displayMediaRetry(assetId: String, body: MediaMutationBody) = CalendarAPIRequest("displayMediaRetry", "display/media/assets/${segment(assetId)}/retry", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(MediaMutationBody.serializer(), body))
    fun displayMediaSaveAlbum(body: MediaAlbumMutation) = CalendarAPIRequest("displayMediaSaveAlbum", "display/media/albums", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(MediaAlbumMutation.serializer(), body))
    fun displayMediaDeleteAlbum(albumId: String, body: MediaMutationBody) = CalendarAPIRequest("displayMediaDeleteAlbum", "display/media/albums/${segment(albumId)}", "DELETE", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(MediaMutationBody.serializer(), body))
    fun displayMediaUsage() = CalendarAPIRequest("displayMediaUsage", "display/media/usage", "GET", CalendarAccess.DISPLAY, 200)
    fun displayMediaReceipt(body: MediaReceiptBody) = CalendarAPIRequest("displayMediaReceipt", "display/media/receipts", "POST", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(MediaReceiptBody.serializer(), body))
    /**
     * Display history has the same cursor handling as mediaHistory.
     */
    fun displayMediaHistory(cursor: String? = null) = CalendarAPIRequest("displayMediaHistory", "display/media/history${query(listOf("cursor" to cursor?.toString()))}", "GET", CalendarAccess.DISPLAY, 200)
    fun displayMediaDownload(assetId: String, variant: String? = null) = CalendarAPIRequest("displayMediaDownload", "display/media/assets/${segment(assetId)}/download${query(listOf("variant" to variant?.toString()))}", "GET", CalendarAccess.DISPLAY, 200)
    /**
     * The per-device media manifest is read with GET and configured with POST on the same path.
     */
    fun mediaDeviceManifest(householdId: String, deviceId: String) = CalendarAPIRequest("mediaDeviceManifest", "households/${segment(householdId)}/media/devices/${segment(deviceId)}", "GET", CalendarAccess.USER, 200)
    fun mediaConfigureDevice(householdId: String, deviceId: String, body: MediaDeviceSettingsBody) = CalendarAPIRequest("mediaConfigureDevice", "households/${segment(householdId)}/media/devices/${segment(deviceId)}", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaDeviceSettingsBody.serializer(), body))
    /**
     * mediaSent pages with an optional cursor, and mediaDelivery is a single bodiless GET.
     */
    fun mediaSent(householdId: String, cursor: String? = null) = CalendarAPIRequest("mediaSent", "households/${segment(householdId)}/media/sent${query(listOf("cursor" to cursor?.toString()))}", "GET", CalendarAccess.USER, 200)
    fun mediaDelivery(householdId: String) = CalendarAPIRequest("mediaDelivery", "households/${segment(householdId)}/media/delivery", "GET", CalendarAccess.USER, 200)
    /**
     * displayMediaManifest is the display-side manifest read, with no device id in the path.
     */
    fun displayMediaManifest() = CalendarAPIRequest("displayMediaManifest", "display/media/manifest", "GET", CalendarAccess.DISPLAY, 200)
    /**
     * presentation is read with GET and replaced with PUT on the same path.
     */
    fun presentation(householdId: String) = CalendarAPIRequest("presentation", "households/${segment(householdId)}/presentation", "GET", CalendarAccess.USER, 200)
    fun savePresentation(householdId: String, body: PresentationBody) = CalendarAPIRequest("savePresentation", "households/${segment(householdId)}/presentation", "PUT", CalendarAccess.USER, 200, wire.encodeToJsonElement(PresentationBody.serializer(), body))
    /**
     * search and locale are both required and always sent in that order. An empty search throws in
     * segment, and "a b" is sent as "search=a%20b".
     */
    fun weatherPlaces(householdId: String, search: String, locale: String) = CalendarAPIRequest("weatherPlaces", "households/${segment(householdId)}/weather/places${query(listOf("search" to search, "locale" to locale))}", "GET", CalendarAccess.USER, 200)
    /**
     * The weather place is set with PUT. Weather itself is then read with a household GET or a
     * display GET.
     */
    fun setWeatherPlace(householdId: String, body: WeatherPlaceBody) = CalendarAPIRequest("setWeatherPlace", "households/${segment(householdId)}/weather/place", "PUT", CalendarAccess.USER, 200, wire.encodeToJsonElement(WeatherPlaceBody.serializer(), body))
    fun weather(householdId: String) = CalendarAPIRequest("weather", "households/${segment(householdId)}/weather", "GET", CalendarAccess.USER, 200)
    fun displayWeather() = CalendarAPIRequest("displayWeather", "display/weather", "GET", CalendarAccess.DISPLAY, 200)
    /**
     * billingState reads with GET. billingBinding POSTs with no body, and restorePurchase sends a
     * PurchaseProofBody.
     */
    fun billingState(householdId: String) = CalendarAPIRequest("billingState", "households/${segment(householdId)}/billing", "GET", CalendarAccess.USER, 200)
    fun billingBinding(householdId: String) = CalendarAPIRequest("billingBinding", "households/${segment(householdId)}/billing/binding", "POST", CalendarAccess.USER, 200)
    fun restorePurchase(householdId: String, body: PurchaseProofBody) = CalendarAPIRequest("restorePurchase", "households/${segment(householdId)}/billing/restore", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(PurchaseProofBody.serializer(), body))
    /**
     * displayEntitlement is the display's bodiless billing read.
     */
    fun displayEntitlement() = CalendarAPIRequest("displayEntitlement", "display/entitlement", "GET", CalendarAccess.DISPLAY, 200)
    /**
     * Support grants are listed and created on the same path. Revocation is a POST to
     * support/{grantId}/revoke rather than a DELETE.
     */
    fun supportGrants(householdId: String) = CalendarAPIRequest("supportGrants", "households/${segment(householdId)}/support", "GET", CalendarAccess.USER, 200)
    fun grantSupport(householdId: String, body: SupportConsentBody) = CalendarAPIRequest("grantSupport", "households/${segment(householdId)}/support", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(SupportConsentBody.serializer(), body))
    fun revokeSupport(householdId: String, grantId: String, body: RequestIdentity) = CalendarAPIRequest("revokeSupport", "households/${segment(householdId)}/support/${segment(grantId)}/revoke", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(RequestIdentity.serializer(), body))
    /**
     * supportInbox and supportDiagnostics live under operations/ instead of households/ but still
     * use USER access. The inbox has no household id and takes an optional cursor.
     */
    fun supportInbox(cursor: String? = null) = CalendarAPIRequest("supportInbox", "operations/support${query(listOf("cursor" to cursor?.toString()))}", "GET", CalendarAccess.USER, 200)
    fun supportDiagnostics(householdId: String, body: DiagnosticGrantBody) = CalendarAPIRequest("supportDiagnostics", "operations/households/${segment(householdId)}/diagnostics", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(DiagnosticGrantBody.serializer(), body))
    /**
     * Web billing: paged state read, checkout, per-attempt update, portal and restore. Each
     * non-GET call has its own body type.
     */
    fun webBilling(householdId: String, cursor: String? = null) = CalendarAPIRequest("webBilling", "households/${segment(householdId)}/billing/web${query(listOf("cursor" to cursor?.toString()))}", "GET", CalendarAccess.USER, 200)
    fun webBillingCheckout(householdId: String, body: WebBillingCheckoutBody) = CalendarAPIRequest("webBillingCheckout", "households/${segment(householdId)}/billing/web/checkout", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(WebBillingCheckoutBody.serializer(), body))
    /**
     * The attempt id is encoded and nested under billing/web/checkout.
     */
    fun webBillingAttempt(householdId: String, attemptId: String, body: WebBillingAttemptBody) = CalendarAPIRequest("webBillingAttempt", "households/${segment(householdId)}/billing/web/checkout/${segment(attemptId)}", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(WebBillingAttemptBody.serializer(), body))
    fun webBillingPortal(householdId: String, body: WebBillingAccountBody) = CalendarAPIRequest("webBillingPortal", "households/${segment(householdId)}/billing/web/portal", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(WebBillingAccountBody.serializer(), body))
    fun webBillingRestore(householdId: String, body: WebBillingRestoreBody) = CalendarAPIRequest("webBillingRestore", "households/${segment(householdId)}/billing/web/restore", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(WebBillingRestoreBody.serializer(), body))
    /**
     * Native purchases go through prepare, confirm and cancel POSTs, each with a distinct body
     * type.
     */
    fun nativePurchasePrepare(householdId: String, body: NativePurchasePrepareBody) = CalendarAPIRequest("nativePurchasePrepare", "households/${segment(householdId)}/billing/native/prepare", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(NativePurchasePrepareBody.serializer(), body))
    fun nativePurchaseConfirm(householdId: String, body: NativePurchaseConfirmBody) = CalendarAPIRequest("nativePurchaseConfirm", "households/${segment(householdId)}/billing/native/confirm", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(NativePurchaseConfirmBody.serializer(), body))
    fun nativePurchaseCancel(householdId: String, body: NativePurchaseCancelBody) = CalendarAPIRequest("nativePurchaseCancel", "households/${segment(householdId)}/billing/native/cancel", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(NativePurchaseCancelBody.serializer(), body))
    /**
     * mediaSend POSTs a MediaSendBody to media/sends. mediaUpdateAsset PATCHes a single asset.
     */
    fun mediaSend(householdId: String, body: MediaSendBody) = CalendarAPIRequest("mediaSend", "households/${segment(householdId)}/media/sends", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaSendBody.serializer(), body))
    fun mediaUpdateAsset(householdId: String, assetId: String, body: MediaAssetUpdateBody) = CalendarAPIRequest("mediaUpdateAsset", "households/${segment(householdId)}/media/assets/${segment(assetId)}", "PATCH", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaAssetUpdateBody.serializer(), body))
    /**
     * Three encoded ids form the path: household, then device, then asset. The presentation body
     * is sent with PUT.
     */
    fun mediaSetPresentation(householdId: String, deviceId: String, assetId: String, body: MediaPresentationBody) = CalendarAPIRequest("mediaSetPresentation", "households/${segment(householdId)}/media/devices/${segment(deviceId)}/assets/${segment(assetId)}", "PUT", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaPresentationBody.serializer(), body))
    /**
     * Classification targets an event id, unlike the series-keyed event edit factories, and is a
     * PATCH.
     */
    fun classifyEvent(householdId: String, eventId: String, body: ClassificationMutation) = CalendarAPIRequest("classifyEvent", "households/${segment(householdId)}/events/${segment(eventId)}/classification", "PATCH", CalendarAccess.USER, 200, wire.encodeToJsonElement(ClassificationMutation.serializer(), body))
    /**
     * displayMediaSettings PATCHes local media settings on the display.
     */
    fun displayMediaSettings(body: MediaLocalSettingsBody) = CalendarAPIRequest("displayMediaSettings", "display/media/settings", "PATCH", CalendarAccess.DISPLAY, 200, wire.encodeToJsonElement(MediaLocalSettingsBody.serializer(), body))
    /**
     * Withdrawal is a POST on the same device/asset path as mediaSetPresentation, with /withdraw
     * appended.
     */
    fun mediaWithdraw(householdId: String, deviceId: String, assetId: String, body: MediaWithdrawBody) = CalendarAPIRequest("mediaWithdraw", "households/${segment(householdId)}/media/devices/${segment(deviceId)}/assets/${segment(assetId)}/withdraw", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaWithdrawBody.serializer(), body))
    /**
     * Trash is paged with an optional cursor. Restore POSTs to trash/{assetId}/restore, and purge
     * DELETEs trash/{assetId}.
     */
    fun mediaTrash(householdId: String, cursor: String? = null) = CalendarAPIRequest("mediaTrash", "households/${segment(householdId)}/media/trash${query(listOf("cursor" to cursor?.toString()))}", "GET", CalendarAccess.USER, 200)
    fun mediaRestore(householdId: String, assetId: String, body: MediaMutationBody) = CalendarAPIRequest("mediaRestore", "households/${segment(householdId)}/media/trash/${segment(assetId)}/restore", "POST", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaMutationBody.serializer(), body))
    fun mediaPurge(householdId: String, assetId: String, body: MediaMutationBody) = CalendarAPIRequest("mediaPurge", "households/${segment(householdId)}/media/trash/${segment(assetId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaMutationBody.serializer(), body))
    /**
     * Originals are paged with an optional cursor. Keep is a PATCH and delete is a DELETE on
     * originals/{assetId}.
     */
    fun mediaOriginals(householdId: String, cursor: String? = null) = CalendarAPIRequest("mediaOriginals", "households/${segment(householdId)}/media/originals${query(listOf("cursor" to cursor?.toString()))}", "GET", CalendarAccess.USER, 200)
    fun mediaOriginalKeep(householdId: String, assetId: String, body: MediaOriginalKeepBody) = CalendarAPIRequest("mediaOriginalKeep", "households/${segment(householdId)}/media/originals/${segment(assetId)}", "PATCH", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaOriginalKeepBody.serializer(), body))
    fun mediaOriginalDelete(householdId: String, assetId: String, body: MediaMutationBody) = CalendarAPIRequest("mediaOriginalDelete", "households/${segment(householdId)}/media/originals/${segment(assetId)}", "DELETE", CalendarAccess.USER, 200, wire.encodeToJsonElement(MediaMutationBody.serializer(), body))
    /**
     * Both parameters are optional and keep the order cursor, then deviceId. Both null gives
     * "…/delivery/page". Only deviceId "d1" gives "…/delivery/page?deviceId=d1". Both set gives
     * "?cursor=c&deviceId=d1".
     */
    fun mediaDeliveryPage(householdId: String, cursor: String? = null, deviceId: String? = null) = CalendarAPIRequest("mediaDeliveryPage", "households/${segment(householdId)}/media/delivery/page${query(listOf("cursor" to cursor?.toString(), "deviceId" to deviceId?.toString()))}", "GET", CalendarAccess.USER, 200)
}
