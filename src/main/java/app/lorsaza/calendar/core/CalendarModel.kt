/*
 * The calendar's one view model. It owns the JSON settings, the vault, the Room cache, the OkHttp
 * clients on BuildConfig.API_BASE_URL and the state the screens observe. Requests go through
 * requestData (body in CalendarModelRequestData2); actions run through runLaunchAction and
 * runLocalAction. On a display it pairs with a household, keeps the device credential in the vault
 * and pulls the household through CalendarSyncEngine into a replica cached in Room.
 */
package app.lorsaza.calendar.core

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.room.withTransaction
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

class CalendarModel(application: Application) : AndroidViewModel(application) {
    companion object {
        // Where the sign-in provider sends the browser back; the phone's manifest routes it to its activity.
        const val OAUTH_REDIRECT = "lorsaza-calendar://auth"
    }

    // AndroidViewModel's own getter is generic; the callers read a plain Application.
    @get:JvmName("calendarApplication")
    val application: Application = application

    // Thrown when the account, device or generation changed while a request was in flight.
    class ScopeChanged : Exception()

    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    val vault = Vault(application)
    val database: CalendarDatabase = Room.databaseBuilder(application, CalendarDatabase::class.java, "calendar.db")
        .addMigrations(CalendarDatabase.replicaChunks, CalendarDatabase.replicaCheckTime)
        .build()
    val dao = database.calendar()
    val base = BuildConfig.API_BASE_URL + "/"
    val client: OkHttpClient = OkHttpClient.Builder()
        .apply { if (BuildConfig.CALENDAR_STAGING) addInterceptor(CalendarStagingInterceptor(base.toHttpUrl())) }
        .build()
    val watchClient: OkHttpClient = client.newBuilder().readTimeout(70, TimeUnit.SECONDS).build()
    val assistantClient: OkHttpClient = client.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()

    // Typed calls (CalendarClient) travel the same request path as the model's own calls.
    val transport = object : CalendarTransport {
        override suspend fun send(request: CalendarAPIRequest): JsonElement =
            request(request.path, request.method, request.body, auth = request.access != CalendarAccess.PUBLIC) ?: JsonNull
    }

    var generation = 0L
    var session: CalendarSession? = restore("session", CalendarSession.serializer())
    var deviceCredential: DeviceCredential? = restore("device-v2", DeviceCredential.serializer())
    var deviceToken: String? = deviceCredential?.token
    var pendingPair: PairingResult? = restore("pairing", PairingResult.serializer())
    var appliedSettingsVersion = 0L
    var selected: String? = null
    var foregroundActions = 0
    val gate = Mutex()

    var parentFamily: String? = null
    var parentToken: String? = null
    var parentGeneration = 0
    var parentExpires by mutableLongStateOf(0L)

    val mutable = MutableStateFlow(
        CalendarState(
            paired = deviceCredential != null,
            pairing = pendingPair?.let { CalendarDisplayPairing(it.code, it.url, it.expiresAt) },
        ),
    )
    val state: StateFlow<CalendarState> = mutable.asStateFlow()
    val uiState: StateFlow<CalendarState> get() = state

    var replica by mutableStateOf<CalendarReplica?>(null)
    var latestReplica: CalendarReplica? = null
    var displayState by mutableStateOf(restore("display-state", DisplayState.serializer()))
    private var heartbeat: DisplayHeartbeatReceipt? = null
    private val random = SecureRandom()

    private fun <T> restore(key: String, serializer: KSerializer<T>): T? =
        vault.get(key)?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

    private fun <T> keep(key: String, serializer: KSerializer<T>, value: T?) =
        vault.put(key, value?.let { json.encodeToString(serializer, it) })

    suspend fun requestData(
        path: String,
        method: String,
        body: JsonElement?,
        auth: Boolean = true,
        refresh: Boolean = true,
        read: (ResponseBody?) -> Any?,
    ): Any? = withContext(Dispatchers.IO) {
        val device = path.startsWith("display/")
        val owner = session
        val credential = if (!auth) null else if (device) deviceToken else owner?.accessToken
        CalendarModelRequestData2(
            generation, this@CalendarModel, path, credential, device, owner, method, body, read,
            if (device) deviceToken else owner?.user?.id, refresh,
        ).run()
    }

    // An empty reply body gives null.
    suspend fun request(path: String, method: String, body: JsonElement? = null, refresh: Boolean = true, auth: Boolean = true): JsonElement? =
        requestData(path, method, body, auth, refresh) { reply ->
            reply?.string()?.takeIf { it.isNotBlank() }?.let(json::parseToJsonElement)
        } as JsonElement?

    private suspend fun <T> send(request: CalendarAPIRequest, serializer: KSerializer<T>): T =
        json.decodeFromJsonElement(serializer, transport.send(request))

    // Runs work as a foreground action of the current scope: busy while it runs, errors as notice.
    private fun launch(work: suspend () -> Unit): Job {
        val epoch = generation
        foregroundActions += 1
        mutable.value = mutable.value.copy(busy = true)
        return viewModelScope.launch {
            try {
                runLocalAction({ _, _ ->
                    mutable.value = mutable.value.copy(error = null)
                    work()
                }, selected.orEmpty(), epoch)
            } finally {
                foregroundActions -= 1
                mutable.value = mutable.value.copy(busy = foregroundActions > 0)
            }
        }
    }

    fun refresh(force: Boolean = false) {
        if (deviceToken != null) launch { syncDisplay() } else if (session != null) launch { reload() }
    }

    var authOptions by mutableStateOf<CalendarAuthOptions?>(null)
    private var oauth: Pair<OAuthStartResult, String>? = null

    private fun userScope(user: CalendarSession, householdId: String) = "replica:${user.user.id}:$householdId"

    // Sign-in options come from the backend's config; a signed-in phone loads its household.
    private fun boot() {
        if (session != null) {
            CalendarSyncWorker.schedule(application, session!!.user.id)
            launch { reload() }
        } else if (deviceCredential == null) {
            viewModelScope.launch {
                runCatching { authOptions = send(CalendarRequests.config(), CalendarConfig.serializer()).auth }
            }
        }
    }

    fun sendCode(email: String, onSent: (String?) -> Unit) = launch {
        val result = send(CalendarRequests.sendCode(EmailBody(email.trim())), EmailResult.serializer())
        onSent(result.localCode)
    }

    fun signIn(email: String, code: String) = launch {
        signedIn(send(CalendarRequests.verifyCode(VerifyBody(email.trim(), code.trim())), CalendarSession.serializer()))
    }

    // The browser opens the provider's page; its redirect comes back to finishOAuth.
    fun startOAuth(provider: String, open: (String) -> Unit) = launch {
        val verifier = secret(32)
        val challenge = Base64.encodeToString(
            java.security.MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        val started = send(CalendarRequests.startOAuth(OAuthStartBody(provider, challenge, OAUTH_REDIRECT)), OAuthStartResult.serializer())
        oauth = started to verifier
        open(started.url)
    }

    fun finishOAuth(code: String) {
        val (started, verifier) = oauth ?: return
        oauth = null
        launch { signedIn(send(CalendarRequests.exchangeOAuth(OAuthExchangeBody(code, verifier, started.id)), CalendarSession.serializer())) }
    }

    private suspend fun signedIn(next: CalendarSession) {
        generation += 1
        session = next
        keep("session", CalendarSession.serializer(), next)
        CalendarSyncWorker.schedule(application, next.user.id)
        reload()
    }

    // Boots the account (me) and pulls the selected household into its replica.
    suspend fun reload() {
        val owner = session ?: return
        val epoch = generation
        val boot = send(CalendarRequests.me(), CalendarBoot.serializer())
        if (epoch != generation) throw ScopeChanged()
        selected = selected?.takeIf { id -> boot.households.any { it.id == id } } ?: boot.households.firstOrNull()?.id
        mutable.value = mutable.value.copy(user = boot.user, households = boot.households)
        val householdId = selected ?: return
        val scope = userScope(owner, householdId)
        var current = replica?.takeIf { it.householdId == householdId }
            ?: withContext(Dispatchers.IO) { database.readCalendarReplica(scope, json) }
            ?: CalendarSyncEngine.empty(householdId)
        do {
            val page = send(CalendarRequests.sync(householdId, SyncRequest(cursor = current.cursor)), SyncPage.serializer())
            current = CalendarSyncEngine.apply(current, page)
        } while (page.hasMore)
        store(scope, CalendarSyncEngine.cache(current), epoch)
    }

    fun reviewSignOut(onReview: (Int, Int) -> Unit) = launch {
        val owner = session ?: return@launch
        val saved = selected?.let { CalendarModelReviewSignOutSaved(this, userScope(owner, it)).run() } as CalendarSavedChanges?
        onReview(saved?.outbox?.size ?: 0, saved?.drafts?.size ?: 0)
    }

    // Logs out on the backend (best effort) and wipes what this user left on the device.
    fun signOut(revoke: Boolean = true) {
        val previous = session ?: return
        generation += 1
        session = null
        selected = null
        replica = null
        latestReplica = null
        vault.put("session", null)
        clearParent()
        CalendarReminders.clear(application)
        mutable.value = CalendarState()
        if (revoke) vault.put("revoke-pending", json.encodeToString(CalendarSession.serializer(), previous))
        viewModelScope.launch(Dispatchers.IO) {
            revokePending()
            database.withTransaction { clearSignOutRecords(previous.user.id, previous) }
        }
        boot()
    }

    // The account a background pass runs for; null once signed out.
    fun backgroundScope(): String? = session?.user?.id

    val inactiveReplayPending: Boolean
        get() = replica?.let { CalendarSyncEngine.inactiveReplayReady(it) } == true

    // A logout the backend hasn't confirmed yet is kept and sent again by the next pass.
    suspend fun revokePending(): Boolean {
        val job = vault.get("revoke-pending") ?: return true
        val done = withContext(Dispatchers.IO) { CalendarModelRevokePendingSuccess(json.parseToJsonElement(job), this@CalendarModel).run() }
        if (done) vault.put("revoke-pending", null)
        return done
    }

    fun exportAccount(uri: android.net.Uri) = launch {
        writeExportedAccount(uri, request(CalendarRequests.exportAccount().path, "GET") ?: JsonNull)
    }

    fun deleteAccount(account: Boolean) = launch {
        if (account) send(CalendarRequests.deleteAccount(DeleteAccountBody("DELETE LUMORA ACCOUNT")), DeletedResult.serializer())
        else send(CalendarRequests.deleteProduct(DeleteCalendarBody("DELETE CALENDAR")), DeletedResult.serializer())
        signOut(false)
    }

    // One display pass: pull, then report the heartbeat. A failed pass leaves the replica shown.
    fun refreshDisplay(causeKnown: Boolean, scope: CoroutineScope): Job = scope.launch {
        if (deviceToken == null) return@launch
        val epoch = generation
        try {
            syncDisplay()
            sendHeartbeat(epoch)
        } catch (_: ScopeChanged) {
        } catch (error: IOException) {
            if (epoch == generation) mutable.value = mutable.value.copy(offline = causeKnown)
        } catch (error: CalendarAPIError) {
            if (epoch == generation) mutable.value = mutable.value.copy(error = error.message)
            if (error.status == 401) unpairDevice()
        }
    }

    private fun replicaScope(credential: DeviceCredential) = "replica:${credential.id}:${credential.householdId}"

    private suspend fun syncDisplay() {
        val credential = deviceCredential ?: return
        val scope = replicaScope(credential)
        val epoch = generation
        var current = replica ?: withContext(Dispatchers.IO) { database.readCalendarReplica(scope, json) }
            ?: CalendarSyncEngine.empty(credential.householdId)
        do {
            val page = send(CalendarRequests.displaySync(SyncRequest(cursor = current.cursor), includeState = true), SyncPage.serializer())
            current = CalendarSyncEngine.apply(current, page)
            page.displayState?.let { state ->
                displayState = state
                keep("display-state", DisplayState.serializer(), state)
            }
        } while (page.hasMore)
        store(scope, CalendarSyncEngine.cache(current), epoch)
    }

    // Keeps the replica in Room under a fresh stamp, then shows it.
    private suspend fun store(scope: String, current: CalendarReplica, epoch: Long) {
        if (epoch != generation) throw ScopeChanged()
        val stamp = "@" + UUID.randomUUID().toString().padEnd(37, '0')
        withContext(Dispatchers.IO) {
            database.withTransaction { database.writeReplicaPayload(scope, stamp, json, CalendarReplica.serializer(), current) }
        }
        show(current)
    }

    private fun show(current: CalendarReplica) {
        replica = current
        latestReplica = current
        mutable.value = mutable.value.copy(
            snapshot = CalendarSyncEngine.project(current),
            occurrences = current.occurrences,
            pending = current.outbox.size,
            paired = deviceCredential != null,
            offline = false,
        )
    }

    private suspend fun sendHeartbeat(epoch: Long) {
        val metrics = application.resources.displayMetrics
        val next = DeviceHeartbeat(
            attemptedVersion = displayState?.settingsVersion ?: 0,
            appliedVersion = appliedSettingsVersion,
            error = "",
            appVersion = runCatching { application.packageManager.getPackageInfo(application.packageName, 0).versionName }.getOrNull().orEmpty(),
            androidSdk = Build.VERSION.SDK_INT.toLong(),
            width = metrics.widthPixels.toLong(),
            height = metrics.heightPixels.toLong(),
            lastSyncedRevision = replica?.snapshot?.cursor ?: 0,
            freeStorageMB = application.filesDir.usableSpace / 1_048_576,
        )
        val now = System.currentTimeMillis()
        if (heartbeat?.covers(epoch, now, next, recovering = false) == true) return
        send(CalendarRequests.displayHeartbeat(next), ManagedDevice.serializer())
        heartbeat = DisplayHeartbeatReceipt(epoch, now, next)
    }

    private fun secret(bytes: Int): String =
        Base64.encodeToString(ByteArray(bytes).also(random::nextBytes), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    fun beginPairing() = launch {
        val code = (1..8).map { random.nextInt(10) }.joinToString("")
        val result = send(CalendarRequests.beginPairing(PairingStart(UUID.randomUUID().toString(), code, secret(32))), PairingResult.serializer())
        pendingPair = result
        keep("pairing", PairingResult.serializer(), result)
        mutable.value = mutable.value.copy(pairing = CalendarDisplayPairing(result.code, result.url, result.expiresAt))
    }

    // Polls the pairing; once a phone has claimed it, the display confirms and stores its credential.
    suspend fun refreshPairing() {
        val pair = pendingPair ?: return
        val epoch = generation
        try {
            val status = send(CalendarRequests.pairingStatus(pair.id, PairingVerifier(pair.verifier)), PairingStatus.serializer())
            if (epoch != generation || pendingPair != pair) return
            var shown = mutable.value.pairing?.copy(claimed = status.claimed, householdName = status.householdName, claimantName = status.claimantName, expiresAt = status.expiresAt)
            if (status.claimed) {
                val credential = send(CalendarRequests.confirmPairing(pair.id, PairingConfirm(pair.verifier, secret(32))), DeviceCredential.serializer())
                deviceCredential = credential
                deviceToken = credential.token
                keep("device-v2", DeviceCredential.serializer(), credential)
                pendingPair = null
                vault.put("pairing", null)
                shown = shown?.copy(confirmed = true)
            }
            mutable.value = mutable.value.copy(pairing = shown, error = null, offline = false)
        } catch (error: IOException) {
            mutable.value = mutable.value.copy(offline = true)
        } catch (error: CalendarAPIError) {
            // An expired or cancelled code can't be claimed any more: the display drops it.
            if (error.status in listOf(404, 410)) {
                pendingPair = null
                vault.put("pairing", null)
                mutable.value = mutable.value.copy(pairing = null)
            }
            mutable.value = mutable.value.copy(error = error.message)
        }
    }

    fun abandonDisplayPairing() {
        val pair = pendingPair ?: return
        pendingPair = null
        vault.put("pairing", null)
        mutable.value = mutable.value.copy(pairing = null)
        launch { send(CalendarRequests.cancelPairing(pair.id, PairingVerifier(pair.verifier)), RevokedResult.serializer()) }
    }

    // Forgets the pairing on this device only, as a refused device token does.
    fun unpairDevice() {
        generation += 1
        replica = null
        latestReplica = null
        application.getSharedPreferences("calendar-display-view", Context.MODE_PRIVATE).edit().clear().commit()
        deviceToken = null
        deviceCredential = null
        displayState = null
        appliedSettingsVersion = 0
        pendingPair = null
        for (key in listOf("device-v2", "display-state", "pairing", "display-occurrences")) vault.put(key, null)
        CalendarReminders.clear(application)
        mutable.value = CalendarState()
        viewModelScope.launch(Dispatchers.IO) {
            dao.clearSnapshots()
            dao.clearOutbox()
        }
    }

    fun dismissICS() {
        mutable.value = mutable.value.copy(icsPreview = null)
    }

    fun clearParent(expired: Boolean = false) {
        parentGeneration += 1
        parentFamily = null
        parentToken = null
        parentExpires = 0L
    }

    // Display preferences the display changed itself, such as its brightness: PATCH display/preferences
    // against expectedVersion. onSaved runs once the cloud took them; the refresh brings the cloud's
    // values back. A failed save stays pending with the caller.
    suspend fun updateDisplayPreferences(values: kotlinx.serialization.json.JsonObject, expectedVersion: Long, requestId: String, onSaved: () -> Unit) {
        val epoch = generation
        try {
            val patch = json.decodeFromJsonElement(DisplayPreferencesPatch.serializer(), values)
            val result = send(CalendarRequests.displayPreferences(DisplayPreferencesBody(requestId, expectedVersion, patch)), DisplayPreferencesResult.serializer())
            if (epoch != generation) return
            if (result.saved) onSaved()
            refresh()
        } catch (_: ScopeChanged) {
        } catch (_: IOException) {
        } catch (error: CalendarAPIError) {
            if (epoch == generation) mutable.value = mutable.value.copy(error = error.message)
        }
    }

    // A paired display edits shared data (lists, meals) itself when its settings allow editing.
    val canEditSharedDisplay: Boolean
        get() = deviceToken != null && displayState?.configuration?.allowEditing == true

    // Drops a saved draft from the household's replica; onDone runs once it is gone.
    fun discardDraft(draftId: String, onDone: () -> Unit = {}) = launch {
        val owner = session
        val current = replica
        if (owner != null && current != null && current.drafts.any { it.id == draftId }) {
            store(userScope(owner, current.householdId), current.copy(drafts = current.drafts.filterNot { it.id == draftId }), generation)
        }
        onDone()
    }

    // The paired display: its root, overview and settings.


    // The phone's start: account and routing.


    // Events: drafts, the outbox and event edits.


    // Family, the parent lock and displays.


    // Tasks, task schedules and rewards.


    // Shared lists, meals and recipes.
    // A paired display works in its own household through the display/... twins of each request.
    fun isSharedDisplay(): Boolean = deviceToken != null

    // Who applies a batch here: the display's device id, else the signed-in user's member id.
    val rewardActorId: String?
        get() = deviceCredential?.id ?: state.value.snapshot?.members?.firstOrNull { it.userId == session?.user?.id }?.id

    private suspend fun pullCollaboration() = if (deviceToken != null) syncDisplay() else reload()

    // Asks the backend what an intent would change; nothing changes until the plan is applied.
    fun previewCollaboration(requestId: String, intent: kotlinx.serialization.json.JsonObject, onPlan: (CollaborationPreview) -> Unit) = launch {
        val body = CollaborationPreviewBody(requestId, json.decodeFromJsonElement(CollaborationIntent.serializer(), intent))
        val request = if (isSharedDisplay()) CalendarRequests.displayCollaborationPreview(body) else CalendarRequests.collaborationPreview(selected.orEmpty(), body)
        onPlan(send(request, CollaborationPreview.serializer()))
    }

    // Applies a previewed plan; the backend refuses it when the records changed since (digest).
    fun applyCollaboration(plan: CollaborationPreview, onApplied: () -> Unit = {}) = launch {
        val body = CollaborationApplyBody(plan.id, plan.intent, plan.id, plan.digest)
        send(if (isSharedDisplay()) CalendarRequests.displayCollaborationApply(body) else CalendarRequests.collaborationApply(selected.orEmpty(), body), CalendarRecord.serializer())
        pullCollaboration()
        onApplied()
    }

    // Undoes an applied batch (its collaborationBatch record).
    fun undoCollaboration(batch: CalendarRecord, operationId: String? = null) = launch {
        val body = CollaborationUndoBody(operationId ?: UUID.randomUUID().toString(), batch.revision)
        send(if (isSharedDisplay()) CalendarRequests.displayCollaborationUndo(batch.id, body) else CalendarRequests.collaborationUndo(selected.orEmpty(), batch.id, body), CalendarRecord.serializer())
        pullCollaboration()
    }

    // Saves one record's data against its revision (0 creates it).
    private suspend fun saveCollaborationRecord(kind: String, id: String, revision: Long, data: kotlinx.serialization.json.JsonObject, requestId: String = UUID.randomUUID().toString()) {
        val body = RecordMutation(requestId, id, revision, data)
        val call = if (isSharedDisplay()) CalendarRequests.displaySaveRecord(kind, body) else CalendarRequests.saveRecord(selected.orEmpty(), kind, body)
        request(call.path, call.method, call.body)
    }

    fun remove(record: CalendarRecord, onDone: () -> Unit = {}) = launch {
        val body = DeleteRecordBody(UUID.randomUUID().toString(), record.revision)
        val call = if (isSharedDisplay()) CalendarRequests.displayDeleteRecord(record.id, body) else CalendarRequests.deleteRecord(selected.orEmpty(), record.id, body)
        request(call.path, call.method, call.body)
        pullCollaboration()
        onDone()
    }

    fun setListItemChecked(item: CalendarRecord, checked: Boolean) = launch {
        saveCollaborationRecord(item.kind, item.id, item.revision, kotlinx.serialization.json.JsonObject(item.data + ("completed" to kotlinx.serialization.json.JsonPrimitive(checked))))
        pullCollaboration()
    }

    fun hideOrShowRecipe(recipeId: String, hidden: Boolean, destination: String?, pending: Set<String>, reviewId: androidx.compose.runtime.MutableState<String?>) = launch {
        val recipe = state.value.snapshot?.records?.firstOrNull { it.id == recipeId } ?: return@launch
        saveCollaborationRecord("recipe", recipe.id, recipe.revision, kotlinx.serialization.json.JsonObject(recipe.data + ("hidden" to kotlinx.serialization.json.JsonPrimitive(!hidden))))
        pullCollaboration()
    }

    // An editor's draft while it is open (in memory); saveDraft keeps it in the replica on close.
    fun updateDraft(draft: CalendarDraft) {
        replica?.let { current -> replica = current.copy(drafts = current.drafts.filterNot { it.id == draft.id } + draft) }
    }

    fun saveDraft(key: String, draft: CalendarDraft, onDone: () -> Unit) = launch {
        val owner = session
        val current = replica
        if (owner != null && current != null) store(userScope(owner, current.householdId), current.copy(drafts = current.drafts.filterNot { it.id == draft.id } + draft), generation)
        onDone()
    }

    // Saves an editor's draft as its record once the collaboration rules accept it, then drops the draft.
    fun commitCollaborationDraft(draft: CalendarDraft, onDone: () -> Unit) = launch {
        CalendarCollaborationPolicy.validate(draft.kind, draft.data)
        saveCollaborationRecord(draft.kind, draft.recordId ?: draft.newSeriesId, draft.baseRevision, draft.data, draft.requestId)
        replica?.let { current -> replica = current.copy(drafts = current.drafts.filterNot { it.id == draft.id }) }
        pullCollaboration()
        onDone()
    }


    // Photos and videos.


    // Connected calendars, weather and the AI helpers.


    // Reminders, background sync and updates.


    init {
        boot()
        // The cached replica shows at once; the first pull then brings it up to date.
        deviceCredential?.let { credential ->
            val epoch = generation
            viewModelScope.launch {
                runLocalAction({ scope, _ ->
                    val cached = withContext(Dispatchers.IO) { database.readCalendarReplica(scope, json) } ?: return@runLocalAction
                    if (epoch != generation) throw ScopeChanged()
                    show(CalendarSyncEngine.reuseCache(cached))
                    CalendarModelRestoreCachedState(application, credential.householdId, epoch, this@CalendarModel).run()
                }, replicaScope(credential), epoch)
            }
        }
    }
}
