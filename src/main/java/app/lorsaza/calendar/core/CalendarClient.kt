/*
 * Wraps each calendar endpoint as a suspend call: CalendarRequests builds the request, the
 * transport's JsonElement reply is awaited, and one shared Json decodes it into the method's
 * result type. Nothing is cached between calls.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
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

    /**
     * The decode target is inferred from the declared return type, so a reply whose shape does not
     * match throws a SerializationException rather than returning a partial value.
     */
    suspend fun deleteAccount(body: DeleteAccountBody): DeletedResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.deleteAccount(body)))

    /**
     * The list element type is named explicitly, so the reply must be a JSON array of Household
     * objects.
     */
    suspend fun households(): List<Household> =
        json.decodeFromJsonElement<List<Household>>(transport.send(CalendarRequests.households()))

    suspend fun createHousehold(body: HouseholdInput): Household =
        json.decodeFromJsonElement(transport.send(CalendarRequests.createHousehold(body)))

    suspend fun acceptInvitation(body: AcceptInvitationBody): AcceptedInvitation =
        json.decodeFromJsonElement(transport.send(CalendarRequests.acceptInvitation(body)))

    suspend fun snapshot(householdId: String): Snapshot =
        json.decodeFromJsonElement(transport.send(CalendarRequests.snapshot(householdId)))

    suspend fun exportHousehold(householdId: String): CalendarHouseholdExport =
        json.decodeFromJsonElement(transport.send(CalendarRequests.exportHousehold(householdId)))

    /**
     * A null cursor is passed unchanged to CalendarRequests.changes.
     */
    suspend fun changes(householdId: String, cursor: Long? = null): SyncHint =
        json.decodeFromJsonElement(transport.send(CalendarRequests.changes(householdId, cursor)))

    suspend fun occurrences(
        householdId: String,
        from: String,
        to: String,
    ): List<Occurrence> =
        json.decodeFromJsonElement<List<Occurrence>>(
            transport.send(CalendarRequests.occurrences(householdId, from, to)),
        )

    suspend fun saveRecord(
        householdId: String,
        kind: String,
        body: RecordMutation,
    ): CalendarRecord =
        json.decodeFromJsonElement(transport.send(CalendarRequests.saveRecord(householdId, kind, body)))

    suspend fun deleteRecord(
        householdId: String,
        recordId: String,
        body: DeleteRecordBody,
    ): RecordDeleted =
        json.decodeFromJsonElement(transport.send(CalendarRequests.deleteRecord(householdId, recordId, body)))

    suspend fun completeTask(
        householdId: String,
        taskId: String,
        body: TaskCompletionBody,
    ): CalendarRecord =
        json.decodeFromJsonElement(transport.send(CalendarRequests.completeTask(householdId, taskId, body)))

    /**
     * The body goes to the request factory as is, and the reply is decoded as a RedemptionResult,
     * not a CalendarRecord.
     */
    suspend fun redeemReward(
        householdId: String,
        rewardId: String,
        body: RedeemBody,
    ): RedemptionResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.redeemReward(householdId, rewardId, body)))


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

    /**
     * The declared return type picks the type that decodeFromJsonElement decodes into, so changing
     * a return type changes how the reply is parsed.
     */
    suspend fun calendarSources(householdId: String): List<CalendarSource> =
        json.decodeFromJsonElement(transport.send(CalendarRequests.calendarSources(householdId)))

    suspend fun createCalendarSource(householdId: String, body: CalendarCreateBody): CalendarSource =
        json.decodeFromJsonElement(transport.send(CalendarRequests.createCalendarSource(householdId, body)))

    suspend fun updateCalendarSource(householdId: String, calendarId: String, body: CalendarEditBody): CalendarSource =
        json.decodeFromJsonElement(transport.send(CalendarRequests.updateCalendarSource(householdId, calendarId, body)))

    /**
     * The reply is decoded as a RevokedResult, not as a CalendarSource.
     */
    suspend fun archiveCalendarSource(householdId: String, calendarId: String, body: VersionedRequest): RevokedResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.archiveCalendarSource(householdId, calendarId, body)))

    suspend fun queryEvents(householdId: String, body: EventQueryBody): EventPage =
        json.decodeFromJsonElement(transport.send(CalendarRequests.queryEvents(householdId, body)))

    /**
     * includeFolds defaults to null and is handed unchanged to CalendarRequests.suggestEvent,
     * which decides what null means.
     */
    suspend fun suggestEvent(householdId: String, body: AiEventDraftBody, includeFolds: Boolean? = null): AiEventDraftResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.suggestEvent(householdId, body, includeFolds)))

    suspend fun transcribeEventVoice(householdId: String, body: AiVoiceBody): AiVoiceResult =
        json.decodeFromJsonElement(transport.send(CalendarRequests.transcribeEventVoice(householdId, body)))

    suspend fun previewEvent(householdId: String, body: EventPreviewBody): EventPreview =
        json.decodeFromJsonElement(transport.send(CalendarRequests.previewEvent(householdId, body)))

    /**
     * Edits, deletes and restores are addressed by seriesId rather than by calendarId.
     */
    suspend fun editEvent(householdId: String, seriesId: String, body: EventEditBody): EventChange =
        json.decodeFromJsonElement(transport.send(CalendarRequests.editEvent(householdId, seriesId, body)))

    suspend fun deleteEvent(householdId: String, seriesId: String, body: EventDeleteBody): RecordDeleted =
        json.decodeFromJsonElement(transport.send(CalendarRequests.deleteEvent(householdId, seriesId, body)))

    suspend fun restoreOccurrence(householdId: String, seriesId: String, body: EventRestoreBody): CalendarRecord =
        json.decodeFromJsonElement(transport.send(CalendarRequests.restoreOccurrence(householdId, seriesId, body)))


    /**
     * Takes no household id, unlike the enable call below.
     */
    suspend fun holidaySources(): List<HolidaySource> = json.decodeFromJsonElement<List<HolidaySource>>(transport.send(CalendarRequests.holidaySources()))

    /**
     * Returns the household's CalendarSource rather than a HolidaySource.
     */
    suspend fun enableHolidaySource(householdId: String, body: EnableHolidayBody): CalendarSource = json.decodeFromJsonElement<CalendarSource>(transport.send(CalendarRequests.enableHolidaySource(householdId, body)))

    /**
     * Gives the same SyncPage type as displaySync, but scoped to a household.
     */
    suspend fun sync(householdId: String, body: SyncRequest): SyncPage = json.decodeFromJsonElement<SyncPage>(transport.send(CalendarRequests.sync(householdId, body)))

    suspend fun watch(householdId: String, body: WatchRequest): SyncSignal = json.decodeFromJsonElement<SyncSignal>(transport.send(CalendarRequests.watch(householdId, body)))

    /**
     * includeFolds defaults to null and is passed to the request builder unchanged.
     */
    suspend fun displaySuggestEvent(body: AiEventDraftBody, includeFolds: Boolean? = null): AiEventDraftResult = json.decodeFromJsonElement<AiEventDraftResult>(transport.send(CalendarRequests.displaySuggestEvent(body, includeFolds)))

    suspend fun displayTranscribeEventVoice(body: AiVoiceBody): AiVoiceResult = json.decodeFromJsonElement<AiVoiceResult>(transport.send(CalendarRequests.displayTranscribeEventVoice(body)))

    /**
     * Has no household id, and includeState is passed through as given.
     */
    suspend fun displaySync(body: SyncRequest, includeState: Boolean? = null): SyncPage = json.decodeFromJsonElement<SyncPage>(transport.send(CalendarRequests.displaySync(body, includeState)))

    suspend fun displaySaveRecord(kind: String, body: RecordMutation): CalendarRecord = json.decodeFromJsonElement<CalendarRecord>(transport.send(CalendarRequests.displaySaveRecord(kind, body)))

    /**
     * Decodes into the same RecordDeleted type as displayDeleteEvent.
     */
    suspend fun displayDeleteRecord(recordId: String, body: DeleteRecordBody): RecordDeleted = json.decodeFromJsonElement<RecordDeleted>(transport.send(CalendarRequests.displayDeleteRecord(recordId, body)))

    /**
     * Targets a series by seriesId rather than by record id.
     */
    suspend fun displayEditEvent(seriesId: String, body: EventEditBody): EventChange = json.decodeFromJsonElement<EventChange>(transport.send(CalendarRequests.displayEditEvent(seriesId, body)))

    suspend fun displayDeleteEvent(seriesId: String, body: EventDeleteBody): RecordDeleted = json.decodeFromJsonElement<RecordDeleted>(transport.send(CalendarRequests.displayDeleteEvent(seriesId, body)))

    /**
     * The target type comes from the return type, so changing CalendarRecord here also changes how
     * the reply is decoded.
     */
    suspend fun displayCompleteTask(recordId: String, body: TaskCompletionBody): CalendarRecord =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.displayCompleteTask(recordId = recordId, body = body)))

    suspend fun displayCopyMeals(body: CopyMealsBody): CopyMealsResult =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.displayCopyMeals(body = body)))

    suspend fun displayRecipeShopping(recordId: String, body: RecipeShoppingBody): ShoppingResult =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.displayRecipeShopping(recordId = recordId, body = body)))

    suspend fun displayPreferences(body: DisplayPreferencesBody): DisplayPreferencesResult =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.displayPreferences(body = body)))

    suspend fun listIntegrations(householdId: String): IntegrationList =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.listIntegrations(householdId = householdId)))

    suspend fun startIntegrationOAuth(householdId: String, body: IntegrationAuthorizeBody): IntegrationFlow =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.startIntegrationOAuth(householdId = householdId, body = body)))

    /**
     * Fetches an existing flow by its flowId instead of starting a new one.
     */
    suspend fun integrationFlow(householdId: String, flowId: String): IntegrationFlow =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.integrationFlow(householdId = householdId, flowId = flowId)))

    /**
     * Sends a RequestIdentity body for the given flowId and decodes the reply as a connection, not
     * a flow.
     */
    suspend fun completeIntegrationOAuth(householdId: String, flowId: String, body: RequestIdentity): IntegrationConnection =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.completeIntegrationOAuth(householdId = householdId, flowId = flowId, body = body)))

    suspend fun previewCalendarFeed(householdId: String, body: IntegrationFeedPreviewBody): IntegrationFeedPreview =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.previewCalendarFeed(householdId = householdId, body = body)))

    suspend fun subscribeCalendarFeed(householdId: String, body: IntegrationFeedBody): IntegrationConnection =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.subscribeCalendarFeed(householdId = householdId, body = body)))

    /**
     * Needs both the household and the connection id; the reply is decoded as the updated
     * connection.
     */
    suspend fun selectIntegrationCalendars(householdId: String, connectionId: String, body: IntegrationSelectionBody): IntegrationConnection =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.selectIntegrationCalendars(householdId = householdId, connectionId = connectionId, body = body)))


    /** Request a sync of an integration connection. */
    public suspend fun syncIntegration(
        householdId: String,
        connectionId: String,
        body: IntegrationCommandBody,
    ): IntegrationConnection {
        // The ids and body are passed through unchecked and in the same order, so empty or
        // malformed ids reach CalendarRequests as given.
        val request = CalendarRequests.syncIntegration(householdId, connectionId, body)
        // If the reply does not fit the IntegrationConnection shape, decoding throws rather than
        // returning a partial object, so callers get that failure as an exception from this
        // suspend call.
        return json.decodeFromJsonElement(
            IntegrationConnection.serializer(),
            transport.send(request),
        )
    }

    /** Disconnect an integration connection. */
    public suspend fun disconnectIntegration(
        householdId: String,
        connectionId: String,
        body: IntegrationCommandBody,
    ): IntegrationDisconnectResult {
        // Sync and disconnect take the same IntegrationCommandBody type but use separate request
        // builders and decode to different result types.
        val request = CalendarRequests.disconnectIntegration(householdId, connectionId, body)
        return json.decodeFromJsonElement(
            IntegrationDisconnectResult.serializer(),
            transport.send(request),
        )
    }

    /** Read the writes of an integration connection. */
    public suspend fun integrationWrites(
        householdId: String,
        connectionId: String,
    ): IntegrationWrites {
        // A read that sends no body, so only the two ids shape the request.
        val request = CalendarRequests.integrationWrites(householdId, connectionId)
        return json.decodeFromJsonElement(
            IntegrationWrites.serializer(),
            transport.send(request),
        )
    }

    /** Resolve one write of an integration connection. */
    public suspend fun resolveIntegrationWrite(
        householdId: String,
        connectionId: String,
        writeId: String,
        body: IntegrationResolveBody,
    ): IntegrationResolveResult {
        // This is the only integration call with a third id: writeId picks one write within the
        // connection, and the body carries the resolution.
        val request =
            CalendarRequests.resolveIntegrationWrite(householdId, connectionId, writeId, body)
        return json.decodeFromJsonElement(
            IntegrationResolveResult.serializer(),
            transport.send(request),
        )
    }

    /** Register a reminder endpoint for this household. */
    public suspend fun registerReminderEndpoint(
        householdId: String,
        body: ReminderRegistration,
    ): ReminderEndpoint {
        // Household-scoped counterpart of displayRegisterReminderEndpoint. Both take the same
        // ReminderRegistration and decode to ReminderEndpoint.
        val request = CalendarRequests.registerReminderEndpoint(householdId, body)
        return json.decodeFromJsonElement(ReminderEndpoint.serializer(), transport.send(request))
    }

    /** Fetch the reminder inbox of an installation. */
    public suspend fun reminderInbox(
        householdId: String,
        installationId: String,
    ): ReminderInbox {
        // The installationId picks whose inbox is read inside the household.
        val request = CalendarRequests.reminderInbox(householdId, installationId)
        return json.decodeFromJsonElement(ReminderInbox.serializer(), transport.send(request))
    }

    /** Remove an installation's reminder endpoint. */
    public suspend fun removeReminderEndpoint(
        householdId: String,
        installationId: String,
    ): ReminderRemoved {
        // Decodes to ReminderRemoved, the same result type as the display variant.
        val request = CalendarRequests.removeReminderEndpoint(householdId, installationId)
        return json.decodeFromJsonElement(ReminderRemoved.serializer(), transport.send(request))
    }

    /** Act on a reminder delivery. */
    public suspend fun actOnReminder(
        householdId: String,
        installationId: String,
        deliveryId: String,
        body: ReminderActionBody,
    ): ReminderActionResult {
        // The deliveryId is scoped under both the household and the installation.
        val request = CalendarRequests.actOnReminder(householdId, installationId, deliveryId, body)
        return json.decodeFromJsonElement(ReminderActionResult.serializer(), transport.send(request))
    }

    /*
     * Reminder endpoint calls on the display routes, which take no household id.
     */

    public suspend fun displayRegisterReminderEndpoint(body: ReminderRegistration): ReminderEndpoint =
        json.decodeFromJsonElement(
            ReminderEndpoint.serializer(),
            transport.send(CalendarRequests.displayRegisterReminderEndpoint(body)),
        )

    /**
     * On this route the installation is identified by installationId alone, with no household id.
     */
    public suspend fun displayReminderInbox(installationId: String): ReminderInbox =
        json.decodeFromJsonElement(
            ReminderInbox.serializer(),
            transport.send(CalendarRequests.displayReminderInbox(installationId)),
        )

    /**
     * Mirrors removeReminderEndpoint without the household id and decodes to the same
     * ReminderRemoved type.
     */
    public suspend fun displayRemoveReminderEndpoint(installationId: String): ReminderRemoved =
        json.decodeFromJsonElement(
            ReminderRemoved.serializer(),
            transport.send(CalendarRequests.displayRemoveReminderEndpoint(installationId)),
        )


    /**
     * Decoding starts only after send resumes. A reply that doesn't fit TaskOccurrencePage makes
     * decodeFromJsonElement throw, and no call catches, so transport and decoding failures both
     * reach the caller.
     */
    suspend fun taskQuery(householdId: String, body: TaskQueryBody): TaskOccurrencePage =
        json.decodeFromJsonElement(TaskOccurrencePage.serializer(), transport.send(CalendarRequests.taskQuery(householdId, body)))

    suspend fun taskHistory(householdId: String, recordId: String, body: TaskHistoryBody): TaskHistoryPage =
        json.decodeFromJsonElement(TaskHistoryPage.serializer(), transport.send(CalendarRequests.taskHistory(householdId, recordId, body)))

    /**
     * Task actions are keyed by recordId, not by a task id, and reply with the same CalendarRecord
     * type as the reward calls.
     */
    suspend fun taskAction(householdId: String, recordId: String, body: TaskActionBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.taskAction(householdId, recordId, body)))

    /**
     * This uses the same body and reply type as taskQuery, but the request is built without a
     * household id.
     */
    suspend fun displayTaskQuery(body: TaskQueryBody): TaskOccurrencePage =
        json.decodeFromJsonElement(TaskOccurrencePage.serializer(), transport.send(CalendarRequests.displayTaskQuery(body)))

    suspend fun displayTaskHistory(recordId: String, body: TaskHistoryBody): TaskHistoryPage =
        json.decodeFromJsonElement(TaskHistoryPage.serializer(), transport.send(CalendarRequests.displayTaskHistory(recordId, body)))

    suspend fun displayTaskAction(recordId: String, body: TaskActionBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayTaskAction(recordId, body)))

    /**
     * rewardRequest addresses a reward by rewardId, while rewardAction addresses an existing
     * record by recordId.
     */
    suspend fun rewardRequest(householdId: String, rewardId: String, body: RewardRequestBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.rewardRequest(householdId, rewardId, body)))

    suspend fun displayRewardRequest(rewardId: String, body: RewardRequestBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayRewardRequest(rewardId, body)))

    suspend fun rewardAction(householdId: String, recordId: String, body: RewardActionBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.rewardAction(householdId, recordId, body)))

    suspend fun displayRewardAction(recordId: String, body: RewardActionBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayRewardAction(recordId, body)))

    /**
     * The reminder call exists only in display form, keyed by installationId and deliveryId, and
     * decodes to ReminderActionResult rather than CalendarRecord.
     */
    suspend fun displayActOnReminder(installationId: String, deliveryId: String, body: ReminderActionBody): ReminderActionResult =
        json.decodeFromJsonElement(ReminderActionResult.serializer(), transport.send(CalendarRequests.displayActOnReminder(installationId, deliveryId, body)))

    /**
     * The history page is for one record within the given household, and body is passed to the
     * request builder unchanged.
     */
    suspend fun rewardHistory(
        householdId: String,
        recordId: String,
        body: TaskHistoryBody,
    ): RewardHistoryPage =
        json.decodeFromJsonElement<RewardHistoryPage>(
            transport.send(CalendarRequests.rewardHistory(householdId, recordId, body))
        )

    /**
     * Decodes the same RewardHistoryPage type as rewardHistory, but the request is built from the
     * record id and body alone, with no household id.
     */
    suspend fun displayRewardHistory(
        recordId: String,
        body: TaskHistoryBody,
    ): RewardHistoryPage =
        json.decodeFromJsonElement<RewardHistoryPage>(
            transport.send(CalendarRequests.displayRewardHistory(recordId, body))
        )

    /**
     * Decoding throws if the response does not match RewardPage's serialized shape.
     */
    suspend fun rewardQuery(
        householdId: String,
        body: RewardQueryBody,
    ): RewardPage =
        json.decodeFromJsonElement<RewardPage>(
            transport.send(CalendarRequests.rewardQuery(householdId, body))
        )

    /**
     * Household-free counterpart of rewardQuery that yields the same page type.
     */
    suspend fun displayRewardQuery(body: RewardQueryBody): RewardPage =
        json.decodeFromJsonElement<RewardPage>(
            transport.send(CalendarRequests.displayRewardQuery(body))
        )

    /**
     * Queries return a RewardLedgerPage, while the action call below returns a single
     * CalendarRecord.
     */
    suspend fun ledgerQuery(
        householdId: String,
        body: RewardLedgerQuery,
    ): RewardLedgerPage =
        json.decodeFromJsonElement<RewardLedgerPage>(
            transport.send(CalendarRequests.ledgerQuery(householdId, body))
        )

    /**
     * Built without a household id, like the other display calls.
     */
    suspend fun displayLedgerQuery(body: RewardLedgerQuery): RewardLedgerPage =
        json.decodeFromJsonElement<RewardLedgerPage>(
            transport.send(CalendarRequests.displayLedgerQuery(body))
        )

    /**
     * The result is decoded as a CalendarRecord, the same type that collaborationApply and
     * collaborationUndo return.
     */
    suspend fun ledgerAction(
        householdId: String,
        body: LedgerActionBody,
    ): CalendarRecord =
        json.decodeFromJsonElement<CalendarRecord>(
            transport.send(CalendarRequests.ledgerAction(householdId, body))
        )

    /**
     * Only builds a preview; applying it is the separate collaborationApply call.
     */
    suspend fun collaborationPreview(
        householdId: String,
        body: CollaborationPreviewBody,
    ): CollaborationPreview =
        json.decodeFromJsonElement<CollaborationPreview>(
            transport.send(CalendarRequests.collaborationPreview(householdId, body))
        )

    /**
     * Decodes the response into a CalendarRecord instead of a preview.
     */
    suspend fun collaborationApply(
        householdId: String,
        body: CollaborationApplyBody,
    ): CalendarRecord =
        json.decodeFromJsonElement<CalendarRecord>(
            transport.send(CalendarRequests.collaborationApply(householdId, body))
        )

    /**
     * batchId is passed to the request builder as a separate argument, alongside the household id
     * and body.
     */
    suspend fun collaborationUndo(
        householdId: String,
        batchId: String,
        body: CollaborationUndoBody,
    ): CalendarRecord =
        json.decodeFromJsonElement<CalendarRecord>(
            transport.send(CalendarRequests.collaborationUndo(householdId, batchId, body))
        )

    /**
     * Household-free counterpart of collaborationPreview that decodes the same
     * CollaborationPreview type.
     */
    suspend fun displayCollaborationPreview(body: CollaborationPreviewBody): CollaborationPreview =
        json.decodeFromJsonElement<CollaborationPreview>(
            transport.send(CalendarRequests.displayCollaborationPreview(body))
        )


    suspend fun displayCollaborationApply(body: CollaborationApplyBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayCollaborationApply(body)))
    /**
     * Undo is addressed by batchId and, like apply, yields a CalendarRecord.
     */
    suspend fun displayCollaborationUndo(batchId: String, body: CollaborationUndoBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayCollaborationUndo(batchId, body)))

    /**
     * Begin and the status lookup decode into the same MediaUploadStatus type.
     */
    suspend fun mediaBegin(householdId: String, body: MediaUploadBegin): MediaUploadStatus =
        json.decodeFromJsonElement(MediaUploadStatus.serializer(), transport.send(CalendarRequests.mediaBegin(householdId, body)))
    suspend fun mediaUploadStatus(householdId: String, uploadId: String): MediaUploadStatus =
        json.decodeFromJsonElement(MediaUploadStatus.serializer(), transport.send(CalendarRequests.mediaUploadStatus(householdId, uploadId)))
    /**
     * The part, status and complete calls are all keyed by the same householdId and uploadId pair.
     */
    suspend fun mediaPartTarget(householdId: String, uploadId: String, body: MediaPartRequest): MediaPartTarget =
        json.decodeFromJsonElement(MediaPartTarget.serializer(), transport.send(CalendarRequests.mediaPartTarget(householdId, uploadId, body)))
    /**
     * Completion decodes into a CalendarRecord, not a MediaUploadStatus.
     */
    suspend fun mediaComplete(householdId: String, uploadId: String, body: MediaCompleteBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaComplete(householdId, uploadId, body)))
    /**
     * Delete and retry act on a single assetId and share the MediaMutationBody type.
     */
    suspend fun mediaDeleteAsset(householdId: String, assetId: String, body: MediaMutationBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaDeleteAsset(householdId, assetId, body)))
    suspend fun mediaRetry(householdId: String, assetId: String, body: MediaMutationBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaRetry(householdId, assetId, body)))
    /**
     * No album id is passed separately here, unlike mediaDeleteAlbum.
     */
    suspend fun mediaSaveAlbum(householdId: String, body: MediaAlbumMutation): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaSaveAlbum(householdId, body)))
    suspend fun mediaDeleteAlbum(householdId: String, albumId: String, body: MediaMutationBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaDeleteAlbum(householdId, albumId, body)))
    /**
     * The only call with neither a body nor an id beyond householdId.
     */
    suspend fun mediaUsage(householdId: String): MediaUsage =
        json.decodeFromJsonElement(MediaUsage.serializer(), transport.send(CalendarRequests.mediaUsage(householdId)))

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


    /** Search weather places. */
    public suspend fun weatherPlaces(
        householdId: String,
        search: String,
        locale: String,
    ): WeatherPlaces =
        json.decodeFromJsonElement<WeatherPlaces>(transport.send(CalendarRequests.weatherPlaces(householdId, search, locale)))

    /** Set the weather place. */
    public suspend fun setWeatherPlace(
        householdId: String,
        body: WeatherPlaceBody,
    ): UpdatedResult = json.decodeFromJsonElement<UpdatedResult>(transport.send(CalendarRequests.setWeatherPlace(householdId, body)))

    /** Get household weather. */
    public suspend fun weather(householdId: String): WeatherForecast =
        json.decodeFromJsonElement<WeatherForecast>(transport.send(CalendarRequests.weather(householdId)))

    /** Get display weather. */
    public suspend fun displayWeather(): WeatherForecast =
        json.decodeFromJsonElement<WeatherForecast>(transport.send(CalendarRequests.displayWeather()))

    /** Fetch the household billing state. */
    public suspend fun billingState(householdId: String): BillingState =
        json.decodeFromJsonElement<BillingState>(transport.send(CalendarRequests.billingState(householdId)))

    /** Fetch the household billing binding. */
    public suspend fun billingBinding(householdId: String): BillingBinding =
        json.decodeFromJsonElement<BillingBinding>(transport.send(CalendarRequests.billingBinding(householdId)))

    /** Restore a purchase and return the resulting billing state. */
    public suspend fun restorePurchase(
        householdId: String,
        body: PurchaseProofBody,
    ): BillingState = json.decodeFromJsonElement<BillingState>(transport.send(CalendarRequests.restorePurchase(householdId, body)))

    /** Fetch the display entitlement. */
    public suspend fun displayEntitlement(): Entitlement =
        json.decodeFromJsonElement<Entitlement>(transport.send(CalendarRequests.displayEntitlement()))

    /** List household support grants. */
    public suspend fun supportGrants(householdId: String): List<SupportGrant> =
        json.decodeFromJsonElement<List<SupportGrant>>(transport.send(CalendarRequests.supportGrants(householdId)))

    /** Grant support access. */
    public suspend fun grantSupport(
        householdId: String,
        body: SupportConsentBody,
    ): SupportGrant = json.decodeFromJsonElement<SupportGrant>(transport.send(CalendarRequests.grantSupport(householdId, body)))

    /** Revoke a support grant. */
    public suspend fun revokeSupport(
        householdId: String,
        grantId: String,
        body: RequestIdentity,
    ): RevokedResult = json.decodeFromJsonElement<RevokedResult>(transport.send(CalendarRequests.revokeSupport(householdId, grantId, body)))

    /** Fetch the support operator inbox. */
    public suspend fun supportInbox(cursor: String? = null): SupportOperatorInbox =
        json.decodeFromJsonElement<SupportOperatorInbox>(transport.send(CalendarRequests.supportInbox(cursor)))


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
