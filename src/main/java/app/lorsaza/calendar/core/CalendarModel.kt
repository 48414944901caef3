/*
 * The calendar's one view model. It owns the JSON settings, the vault, the Room cache, the OkHttp
 * clients on BuildConfig.API_BASE_URL and the state the screens observe. Requests go through
 * requestData (body in CalendarModelRequestCall); actions run through runLaunchAction and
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
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.jsonPrimitive
import java.time.LocalDate
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

class CalendarModel(application: Application) : AndroidViewModel(application) {
    companion object {
        // Where the sign-in provider sends the browser back; the phone's manifest routes it to its activity.
        const val OAUTH_REDIRECT = "lorsaza-calendar://auth"
        // The live updates' rest between rounds and how long one round waits for a change.
        const val WATCH_PAUSE = 5_000L
        const val WATCH_SECONDS = 25L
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
        CalendarModelRequestCall(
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
        replicaEdits.withLock {
            var current = replica?.takeIf { it.householdId == householdId }
                ?: withContext(Dispatchers.IO) { database.readCalendarReplica(scope, json) }
                ?: CalendarSyncEngine.empty(householdId)
            if (current.snapshot != null) current = replayOutbox(current)
            do {
                val page = send(CalendarRequests.sync(householdId, SyncRequest(cursor = current.cursor, probeIds = CalendarSyncEngine.probes(current).takeIf { it.isNotEmpty() })), SyncPage.serializer())
                current = CalendarSyncEngine.apply(current, page)
            } while (page.hasMore)
            store(scope, CalendarSyncEngine.cache(current), epoch)
        }
    }

    fun reviewSignOut(onReview: (Int, Int) -> Unit) = launch {
        val owner = session ?: return@launch
        val saved = selected?.let { CalendarModelReviewSignOutSaved(this, userScope(owner, it)).run() } as CalendarSavedChanges?
        onReview(saved?.outbox?.size ?: 0, saved?.drafts?.size ?: 0)
    }

    // Logs out on the backend (best effort) and wipes what this user left on the device.
    fun signOut(revoke: Boolean = true) {
        val previous = session ?: return
        val oldMedia = media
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
            clearSignOutState(oldMedia, previous.user.id, previous)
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

    // One display pass: pull, read the weather when the household has a place, then report the heartbeat.
    // A failed pass leaves the replica shown.
    fun refreshDisplay(causeKnown: Boolean, scope: CoroutineScope): Job = scope.launch {
        if (deviceToken == null) return@launch
        val epoch = generation
        try {
            syncDisplay()
            if (replica?.snapshot?.household?.weatherPlace != null) readWeather()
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
        replaceReminders(current, epoch)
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
    // against expectedVersion. Once the cloud took them, they and its settings version are the display's
    // (a next change is sent against that version) and onSaved runs; the refresh brings the cloud's
    // values back. A failed save stays pending with the caller.
    suspend fun updateDisplayPreferences(values: kotlinx.serialization.json.JsonObject, expectedVersion: Long, requestId: String, onSaved: () -> Unit) {
        val epoch = generation
        try {
            val patch = json.decodeFromJsonElement(DisplayPreferencesPatch.serializer(), values)
            val result = send(CalendarRequests.displayPreferences(DisplayPreferencesBody(requestId, expectedVersion, patch)), DisplayPreferencesResult.serializer())
            if (epoch != generation) return
            if (result.saved) {
                displayState = displayState?.let { state ->
                    val saved = json.encodeToJsonElement(DeviceConfiguration.serializer(), state.configuration) as JsonObject
                    val configuration = JsonObject(saved + json.encodeToJsonElement(DisplayPreferencesPatch.serializer(), patch) as JsonObject)
                    state.copy(configuration = json.decodeFromJsonElement(DeviceConfiguration.serializer(), configuration), settingsVersion = result.settingsVersion)
                }
                onSaved()
            }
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

    // The paired display: its root, overview and settings.
    val stateDatabase: CalendarDatabase get() = database

    // CheckNow pulls and reports at once; Rename and Appearance save display preferences against
    // expectedVersion (the settings version the display last saw). onSaved runs once the cloud took them.
    fun saveDisplayConfiguration(
        action: DisplayConfigurationAction,
        value: Any? = null,
        expectedVersion: Long? = null,
        requestId: String = UUID.randomUUID().toString(),
        onSaved: () -> Unit = {},
    ) {
        val values = when (action) {
            DisplayConfigurationAction.CheckNow -> { refreshDisplay(true, viewModelScope); return }
            DisplayConfigurationAction.Rename -> buildJsonObject { put("name", value.toString()) }
            DisplayConfigurationAction.Appearance -> value as JsonObject
        }
        val version = expectedVersion ?: displayState?.settingsVersion ?: return
        launch { updateDisplayPreferences(values, version, requestId, onSaved) }
    }

    fun saveDisplayPresentation(values: JsonObject) = saveDisplayConfiguration(DisplayConfigurationAction.Appearance, values)

    // A display without edit rights asks a parent instead: the change waits in pendingChanges.
    fun requestDisplayConfigurationChange(action: DisplayConfigurationAction, values: JsonObject) =
        requestChange("settings", buildJsonObject { put("action", action.name); put("values", values) })

    fun requestDisplayCollaborationChange(kind: DisplayChangeKind, change: JsonObject) = requestChange(kind.name.lowercase(), change)

    private fun requestChange(kind: String, change: JsonObject) {
        val pending = buildJsonObject { put("id", UUID.randomUUID().toString()); put("kind", kind); put("change", change) }
        mutable.value = mutable.value.copy(pendingChanges = mutable.value.pendingChanges + pending)
    }

    fun cancelCollaborationChange(change: JsonObject) {
        mutable.value = mutable.value.copy(pendingChanges = mutable.value.pendingChanges - change)
    }

    // A paired display sends its event changes itself (display/records/event, display/events/{id})
    // and pulls again; a refusal shows as the model's error.
    private fun mutateDisplayEvent(
        record: CalendarRecord?, data: JsonObject?, scope: String, date: String?, reset: Boolean, requestId: String, seriesId: String, onDone: () -> Unit,
    ) = launch {
        transport.send(when {
            record == null -> CalendarRequests.displaySaveRecord("event", RecordMutation(requestId, seriesId, 0, data!!))
            data == null -> CalendarRequests.displayDeleteEvent(record.id, EventDeleteBody(requestId, record.revision, scope, date))
            else -> CalendarRequests.displayEditEvent(record.id, EventEditBody(requestId, record.revision, scope, date, seriesId.takeIf { scope == "following" }, reset.takeIf { it }, data))
        })
        syncDisplay()
        onDone()
    }

    // Marks the settings version the display shows as applied and reports it with the next heartbeat.
    fun reviewDisplay(date: LocalDate) {
        appliedSettingsVersion = displayState?.settingsVersion ?: return
        heartbeat = null
        refreshDisplay(true, viewModelScope)
    }

    fun requestForget() = unpairDevice()

    fun setTaskCompleted(record: CalendarRecord, completed: Boolean, date: LocalDate) = launch {
        send(CalendarRequests.displayCompleteTask(record.id, TaskCompletionBody(UUID.randomUUID().toString(), record.revision, completed)), JsonElement.serializer())
        syncDisplay()
    }

    // An item is ticked as the lists area ticks it (its "completed" flag).
    fun setListItemChecked(list: CalendarRecord, itemId: String, checked: Boolean) {
        setListItemChecked(state.value.snapshot?.records?.firstOrNull { it.id == itemId && it.kind == "item" } ?: return, checked)
    }

    fun saveDraft(draft: CalendarDraft) = launch {
        saveDisplayRecord(draft.kind, RecordMutation(draft.requestId, draft.recordId ?: draft.id, draft.baseRevision, draft.data))
    }

    private suspend fun saveDisplayRecord(kind: String, mutation: RecordMutation) {
        send(CalendarRequests.displaySaveRecord(kind, mutation), JsonElement.serializer())
        syncDisplay()
    }


    // The phone's start: account and routing.


    // Events: drafts, the outbox and event edits.

    // Live updates while the phone is in the foreground: each round is a background launch action
    // that waits on the household's watch (a long poll) and pulls once it reports a change. The
    // watch rests between rounds, so a backend that answers at once or not at all isn't called in a
    // tight loop; a refused session ends it (runLaunchAction).
    private var watching: Job? = null

    fun watchForeground(enabled: Boolean) {
        watching?.cancel()
        watching = if (enabled) viewModelScope.launch { watch() } else null
    }

    private suspend fun watch() {
        while (true) {
            delay(WATCH_PAUSE)
            val owner = session ?: continue
            val householdId = selected ?: continue
            val cursor = replica?.takeIf { it.householdId == householdId }?.cursor ?: continue
            // Each round is an action of its own, so the sign-out of a refused session, which ends
            // the watch, isn't cut short with it; a round in flight when the phone leaves the screen
            // ends with its long poll.
            val epoch = generation
            viewModelScope.launch {
                runLaunchAction(gate, false, epoch, owner.user.id, householdId, owner.refreshToken.orEmpty()) {
                    val signal = send(CalendarRequests.watch(householdId, WatchRequest(cursor, WATCH_SECONDS)), SyncSignal.serializer())
                    // A round after a failed one also pulls, which brings the state back online.
                    if (signal.changed || state.value.offline) reload()
                }
            }.join()
        }
    }

    // The calendar's remembered view of each account and household (mode, date) goes with the account.
    fun clearPhoneViews() {
        application.getSharedPreferences("calendar-phone-view", Context.MODE_PRIVATE).edit().clear().commit()
    }

    // One writer at a time for the household's replica: drafts, queued changes and the pull.
    private val replicaEdits = Mutex()

    // Applies change to the selected household's replica and keeps it; false without one.
    private suspend fun editReplica(change: (CalendarReplica) -> CalendarReplica): Boolean = replicaEdits.withLock {
        val owner = session ?: return false
        val current = replica ?: return false
        store(userScope(owner, current.householdId), CalendarSyncEngine.cache(change(current)), generation)
        true
    }

    // Keeps a draft (a new one or a newer copy of one) in the household's replica; onSaved runs once it is kept.
    // An autosave runs in the background: it doesn't make the screens busy.
    fun saveDraft(householdId: String, draft: CalendarDraft, onSaved: (() -> Unit)? = null) = viewModelScope.launch {
        runLocalAction({ _, _ -> keepDraft(householdId, draft, onSaved) }, selected.orEmpty(), generation)
    }

    private suspend fun keepDraft(householdId: String, draft: CalendarDraft, onSaved: (() -> Unit)?) {
        if (replica?.householdId == householdId) {
            editReplica { it.copy(drafts = it.drafts.filterNot { old -> old.id == draft.id } + draft) }
        }
        onSaved?.invoke()
    }

    fun updateDraft(draft: CalendarDraft) {
        replica?.let { saveDraft(it.householdId, draft) }
    }

    // Drops a saved draft from the household's replica; onDone runs once it is gone.
    fun discardDraft(draftId: String, onDone: () -> Unit = {}) = launch {
        editReplica { it.copy(drafts = it.drafts.filterNot { draft -> draft.id == draftId }) }
        onDone()
    }

    // Queues one change of the selected household, drops the draft it came from and sends the outbox.
    private fun enqueue(
        entityId: String, kind: String, request: CalendarAPIRequest, base: CalendarRecord?, optimistic: CalendarRecord?,
        draftId: String?, onDone: (() -> Unit)?,
    ) = launch {
        val owner = session ?: return@launch
        val current = replica ?: return@launch
        val op = LocalOperation(
            UUID.randomUUID().toString(), owner.user.id, current.householdId, entityId, kind, request.path, request.method,
            request.body?.let { it as JsonObject } ?: JsonObject(emptyMap()), base, optimistic, status = "pending",
            attempts = 0, nextAttemptAt = 0, errorCode = "", createdAt = Instant.now().toString(),
        )
        editReplica { state ->
            CalendarSyncEngine.enqueue(state, op).copy(drafts = state.drafts.filterNot { it.id == draftId })
        }
        onDone?.invoke()
        reload()
    }

    // Sends the sendable outbox in order. A refusal marks the change (409: a conflict to review);
    // without a connection it waits for its next attempt.
    private suspend fun replayOutbox(start: CalendarReplica): CalendarReplica {
        var current = start
        while (true) {
            val op = CalendarSyncEngine.next(current) ?: return current
            current = try {
                val reply = request(op.path, op.method, op.body)
                CalendarSyncEngine.acknowledge(current, op.id, reply as? JsonObject ?: JsonObject(emptyMap()), json)
            } catch (error: CalendarAPIError) {
                if (error.status == 401) throw error
                CalendarSyncEngine.mark(current, op.id, error.code, if (error.status == 409) "conflict" else "failed")
            } catch (error: IOException) {
                return CalendarSyncEngine.mark(current, op.id, "offline")
            }
        }
    }

    private fun record(id: String, kind: String, data: JsonObject, revision: Long = 0) =
        CalendarRecord(id, replica?.householdId.orEmpty(), kind, data, revision, false, Instant.now().toString())

    // Creates an event (record null), edits it, or deletes it (data null) for one occurrence
    // ("one", on recurrenceDate), the following ones or the series.
    fun mutateEvent(
        record: CalendarRecord?, data: JsonObject?, scope: String, recurrenceDate: String?, reset: Boolean,
        requestId: String, seriesId: String, draftId: String?, onDone: () -> Unit,
    ) {
        val householdId = replica?.householdId ?: return
        if (data != null) CalendarTimeEngine.validate(data)
        val date = recurrenceDate.takeIf { scope != "series" }
        if (session == null && deviceToken != null) {
            mutateDisplayEvent(record, data, scope, date, reset, requestId, seriesId, onDone)
            return
        }
        when {
            record == null -> enqueue(seriesId, "event", CalendarRequests.saveRecord(householdId, "event", RecordMutation(requestId, seriesId, 0, data!!)),
                null, record(seriesId, "event", data), draftId, onDone)
            data == null -> enqueue(record.id, "event", CalendarRequests.deleteEvent(householdId, record.id, EventDeleteBody(requestId, record.revision, scope, date)),
                record, record.copy(deleted = true).takeIf { scope == "series" }, draftId, onDone)
            else -> enqueue(record.id, "event", CalendarRequests.editEvent(householdId, record.id, EventEditBody(requestId, record.revision, scope, date,
                seriesId.takeIf { scope == "following" }, reset.takeIf { it }, data)), record, record.copy(data = data).takeIf { scope == "series" }, draftId, onDone)
        }
    }

    // Saves a record of any kind: a new one, or a newer version of base.
    fun saveRecord(kind: String, data: JsonObject, base: CalendarRecord? = null, draftId: String? = null, onSaved: (() -> Unit)? = null) {
        // A paired display has no outbox of its own: it saves through its device routes.
        if (isSharedDisplay()) return writeCollaborationRecord(kind, base, data, draftId, onSaved ?: {})
        val householdId = replica?.householdId ?: return
        val id = base?.id ?: UUID.randomUUID().toString()
        val request = CalendarRequests.saveRecord(householdId, kind, RecordMutation(UUID.randomUUID().toString(), id, base?.revision ?: 0, data))
        enqueue(id, kind, request, base, base?.copy(data = data) ?: record(id, kind, data), draftId, onSaved)
    }

    fun save(kind: String, data: JsonObject, onSaved: (() -> Unit)? = null) = saveRecord(kind, data, onSaved = onSaved)

    // Saves a draft as its record and drops the draft.
    fun commitDraft(state: CalendarState, draft: CalendarDraft, onDone: () -> Unit) {
        try { validateTaskDraft(draft) } catch (error: IllegalArgumentException) { mutable.value = mutable.value.copy(error = error.message); return }
        saveRecord(draft.kind, draft.data, draft.base ?: draft.recordId?.let { id -> state.snapshot?.records?.firstOrNull { it.id == id } }, draft.id, onDone)
    }

    fun remove(record: CalendarRecord, onDone: () -> Unit = {}) {
        if (isSharedDisplay()) return writeCollaborationRecord(record.kind, record, null, onDone = onDone)
        val householdId = replica?.householdId ?: return
        enqueue(record.id, record.kind, CalendarRequests.deleteRecord(householdId, record.id, DeleteRecordBody(UUID.randomUUID().toString(), record.revision)),
            record, record.copy(deleted = true), null, onDone)
    }

    // Sets an event's category for one occurrence or the series; mode "automatic" lets the rules choose.
    fun classifyCalendarEvent(record: CalendarRecord, scope: String, date: String, mode: String, categoryId: String?, onDone: () -> Unit) {
        val householdId = replica?.householdId ?: return
        val body = ClassificationMutation(UUID.randomUUID().toString(), 0, scope, date.takeIf { scope != "series" }, mode, categoryId)
        val version = CalendarCategoryPolicy.metadataVersion(record, json.encodeToJsonElement(ClassificationMutation.serializer(), body) as JsonObject)
        val request = CalendarRequests.classifyEvent(householdId, record.id, body.copy(expectedVersion = version))
        enqueue(record.id, "event", request, record, CalendarCategoryPolicy.project(record, request.body as JsonObject), null, onDone)
    }

    // Creates or edits a household category; a "system:" key names the built-in category it overrides.
    fun saveCalendarCategory(
        householdId: String, recordId: String?, key: String, title: String, color: String, keywords: List<String>,
        priority: Int, enabled: Boolean, onDone: () -> Unit,
    ) {
        if (replica?.householdId != householdId) return
        val data = buildJsonObject {
            if (key.startsWith("system:")) put("systemKey", key.removePrefix("system:")) else put("key", key)
            put("title", title.trim()); put("color", color); put("priority", priority); put("enabled", enabled)
            putJsonArray("keywords") { keywords.forEach { add(it) } }
        }
        // The shown snapshot holds a category still queued, so an edit follows its creation instead of adding a copy.
        saveRecord("category", data, recordId?.let { id -> state.value.snapshot?.records?.firstOrNull { it.id == id } }, onSaved = onDone)
    }

    // Settles a change the backend refused: "retry" sends it again on the reviewed cloud revision
    // with the chosen fields, "copy" saves my version as a new record, "discard" drops every
    // queued change of that record and keeps the cloud's.
    fun resolveIssue(opId: String, revision: Long?, fields: Map<String, String>, action: String) = launch {
        val op = replica?.outbox?.firstOrNull { it.id == opId } ?: return@launch
        val cloud = replica?.snapshot?.records?.firstOrNull { it.id == op.entityId }
        val local = op.body["data"] as? JsonObject ?: op.optimistic?.data
        when (action) {
            "discard" -> editReplica { it.copy(outbox = it.outbox.filterNot { queued -> queued.entityId == op.entityId }) }
            "copy" -> {
                editReplica { it.copy(outbox = it.outbox.filterNot { queued -> queued.id == op.id }) }
                saveRecord(op.kind, local ?: JsonObject(emptyMap()))
            }
            else -> {
                val merged = if (local != null && cloud != null) CalendarSyncEngine.merge(op.base?.data ?: cloud.data, local, cloud.data, fields) else null
                val body = JsonObject(op.body + listOfNotNull("expectedRevision" to JsonPrimitive(revision ?: cloud?.revision ?: 0), merged?.let { "data" to it }))
                editReplica { state ->
                    state.copy(outbox = state.outbox.map {
                        if (it.id != op.id) it else it.copy(body = body, base = cloud ?: it.base, optimistic = merged?.let { data -> (cloud ?: it.optimistic)?.copy(data = data) } ?: it.optimistic,
                            status = "pending", attempts = 0, nextAttemptAt = 0, errorCode = "")
                    })
                }
                reload()
            }
        }
    }

    fun dismissSyncNotices() = launch { editReplica { it.copy(notices = emptyList()) } }


    // Family, the parent lock and displays.

    // True while a parent grant for the selected household is valid.
    val parentUnlocked: Boolean
        get() = parentExpires > System.currentTimeMillis() && parentFamily != null && parentFamily == selected

    var invitations by mutableStateOf<List<InvitationSummary>>(emptyList())
    var photoCandidates by mutableStateOf<List<PhotoMemberCandidate>?>(null)
    var photoInvitations by mutableStateOf<PhotoMemberImportResult?>(null)
    var managedDevices by mutableStateOf<ManagedDevices?>(null)
    var weatherPlaces by mutableStateOf<List<WeatherPlace>>(emptyList())

    private fun requestId() = UUID.randomUUID().toString()

    // The family PIN answers the household's parent challenge; the grant then goes with the
    // household's requests (CalendarModelRequestCall) until it expires, when the lock returns.
    fun unlockParent(pin: String) = launch {
        val householdId = selected ?: return@launch
        val challenge = send(CalendarRequests.parentChallenge(householdId), ParentChallenge.serializer())
        val grant = send(CalendarRequests.parentVerify(householdId, ParentVerifyBody(challenge.id, pin.trim())), ParentGrant.serializer())
        parentGeneration += 1
        val epoch = parentGeneration
        parentFamily = householdId
        parentToken = grant.token
        parentExpires = java.time.Instant.parse(grant.expiresAt).toEpochMilli()
        viewModelScope.launch { clearParentAfterDelay(parentExpires - System.currentTimeMillis(), epoch) }
    }

    fun lockParent() {
        clearParent()
        invitations = emptyList()
        if (session != null) launch { send(CalendarRequests.parentLock(), LockedResult.serializer()) }
    }

    // A member changed elsewhere (409) is reloaded, so the screen offers its newer version.
    fun editMember(base: MemberProfile, name: String, color: String, child: Boolean, role: String) = launch {
        try {
            send(CalendarRequests.updateMember(base.householdId, base.id, EditMemberBody(requestId(), MemberEditInput(name.trim(), color, child, base.version, role))), MemberProfile.serializer())
        } catch (error: CalendarAPIError) {
            if (error.status == 409) reload()
            throw error
        }
        reload()
    }

    fun removeMember(member: MemberProfile) = launch {
        send(CalendarRequests.revokeMember(member.householdId, member.id, RequestIdentity(requestId())), RevokedResult.serializer())
        reload()
    }

    private suspend fun addMember(name: String, color: String, child: Boolean) {
        val householdId = selected ?: return
        send(CalendarRequests.addMember(householdId, AddMemberBody(requestId(), MemberInput(name.trim(), color, child))), MemberProfile.serializer())
        reload()
    }

    fun createAdult(name: String, color: String) = launch { addMember(name, color, false) }

    fun createChild(name: String, color: String, onDone: () -> Unit) = launch {
        addMember(name, color, true)
        onDone()
    }

    fun editHousehold(expectedVersion: Long, name: String, timeZone: String, locale: String) = launch {
        val householdId = selected ?: return@launch
        send(CalendarRequests.updateHousehold(householdId, EditHouseholdBody(requestId(), HouseholdEditInput(name.trim(), timeZone.trim(), locale, expectedVersion))), UpdatedResult.serializer())
        reload()
    }

    fun loadInvitations() = launch {
        val householdId = selected ?: return@launch
        invitations = send(CalendarRequests.invitations(householdId), ListSerializer(InvitationSummary.serializer()))
    }

    // A blank email makes a link that any signed-in adult can accept.
    fun invite(email: String, role: String, onLink: (String) -> Unit) = launch {
        val householdId = selected ?: return@launch
        val result = send(CalendarRequests.invite(householdId, InviteBody(requestId(), role, email.trim().ifBlank { null })), InvitationResult.serializer())
        onLink(result.url)
        invitations = send(CalendarRequests.invitations(householdId), ListSerializer(InvitationSummary.serializer()))
    }

    fun revokeInvitation(invitationId: String) = launch {
        val householdId = selected ?: return@launch
        send(CalendarRequests.revokeInvitation(householdId, invitationId, RequestIdentity(requestId())), RevokedResult.serializer())
        invitations = send(CalendarRequests.invitations(householdId), ListSerializer(InvitationSummary.serializer()))
    }

    fun loadPhotoMembers() = launch {
        val householdId = selected ?: return@launch
        photoInvitations = null
        photoCandidates = send(CalendarRequests.photoMemberCandidates(householdId), ListSerializer(PhotoMemberCandidate.serializer()))
    }

    fun importPhotoMembers(memberIds: List<String>, role: String) = launch {
        val householdId = selected ?: return@launch
        photoInvitations = send(CalendarRequests.importPhotoMembers(householdId, PhotoMemberImportBody(requestId(), memberIds, role)), PhotoMemberImportResult.serializer())
        invitations = send(CalendarRequests.invitations(householdId), ListSerializer(InvitationSummary.serializer()))
    }

    fun join(tokenOrLink: String) = launch { joinWithToken(tokenOrLink.trim()) }

    // The new household starts in the current one's zone and locale and becomes the selected one.
    fun createFamily(name: String) = launch {
        val current = state.value.snapshot?.household
        val created = send(CalendarRequests.createHousehold(HouseholdInput(name.trim(), current?.timeZone ?: java.time.ZoneId.systemDefault().id, current?.locale)), Household.serializer())
        selected = created.id
        reload()
    }

    // A display's code, or the pairing link its QR code holds, claimed for the selected household.
    fun claimDisplay(codeOrLink: String, name: String, onDone: () -> Unit) = launch {
        val householdId = selected ?: return@launch
        val (code, pairingId) = CalendarPairing.parse(codeOrLink)
        send(CalendarRequests.claimPairing(householdId, ClaimPairingBody(code, name.trim(), requestId(), pairingId)), PairingClaimed.serializer())
        onDone()
        managedDevices = send(CalendarRequests.managedDevices(householdId), ManagedDevices.serializer())
    }

    fun loadDevices() = launch {
        val householdId = selected ?: return@launch
        managedDevices = send(CalendarRequests.managedDevices(householdId), ManagedDevices.serializer())
    }

    fun renameDevice(device: ManagedDevice, name: String) = launch {
        val householdId = selected ?: return@launch
        send(CalendarRequests.updateDevice(householdId, device.id, DeviceUpdateBody(requestId(), device.settingsVersion, DeviceConfigurationPatch(name = name.trim()))), ManagedDevice.serializer())
        managedDevices = send(CalendarRequests.managedDevices(householdId), ManagedDevices.serializer())
        reload()
    }

    fun removeDevice(device: ManagedDevice) = launch {
        val householdId = selected ?: return@launch
        send(CalendarRequests.revokeDevice(householdId, device.id, RequestIdentity(requestId())), RevokedResult.serializer())
        managedDevices = send(CalendarRequests.managedDevices(householdId), ManagedDevices.serializer())
        reload()
    }

    // The household's presentation, which every display without its own settings follows.
    fun savePresentation(expectedVersion: Long, values: PresentationValues) = launch {
        val householdId = selected ?: return@launch
        send(CalendarRequests.savePresentation(householdId, PresentationBody(requestId(), expectedVersion, values)), PresentationState.serializer())
        reload()
    }

    fun searchWeatherPlaces(search: String) = launch {
        val householdId = selected ?: return@launch
        weatherPlaces = send(CalendarRequests.weatherPlaces(householdId, search.trim(), CalendarLocalization.currentLocale), WeatherPlaces.serializer()).places
    }

    fun setWeatherPlace(expectedVersion: Long, place: WeatherPlace?) = launch {
        val householdId = selected ?: return@launch
        send(CalendarRequests.setWeatherPlace(householdId, WeatherPlaceBody(requestId(), expectedVersion, place)), UpdatedResult.serializer())
        weatherPlaces = emptyList()
        reload()
    }


    // Tasks, task schedules and rewards.

    // One action on a task occurrence (complete, step, skip, approve, reject, undo, edit): checked
    // and projected by CalendarTaskPolicy, then sent through the outbox. Approving, rejecting and
    // undoing a reviewed task need the parent grant.
    fun taskAction(record: CalendarRecord, body: JsonObject, onDone: () -> Unit = {}) {
        try {
            require(!CalendarTaskPolicy.protectedAction(record, body) || parentUnlocked) { "Ask a parent to unlock parent access first." }
            val intent = json.decodeFromJsonElement(
                TaskActionBody.serializer(),
                JsonObject(body + mapOf("requestId" to JsonPrimitive(UUID.randomUUID().toString()), "expectedRevision" to JsonPrimitive(record.revision))),
            )
            val request = CalendarRequests.taskAction(record.householdId, record.id, intent)
            enqueue(record.id, "taskOccurrence", request, record, CalendarTaskPolicy.project(record, request.body as JsonObject), null, onDone)
        } catch (error: Exception) {
            mutable.value = mutable.value.copy(error = error.message)
        }
    }

    // One page of an occurrence's activity, newest first; beforeRevision asks for the page after.
    fun taskHistory(record: CalendarRecord, beforeRevision: Long? = null, onPage: (TaskHistoryPage) -> Unit) {
        viewModelScope.launch {
            runLocalAction({ _, _ ->
                val body = TaskHistoryBody(beforeRevision, 20)
                val request = if (deviceToken != null) CalendarRequests.displayTaskHistory(record.id, body)
                else CalendarRequests.taskHistory(record.householdId, record.id, body)
                onPage(send(request, TaskHistoryPage.serializer()))
            }, selected.orEmpty(), generation)
        }
    }

    // A task schedule or template is saved only once CalendarTaskPolicy finds it valid.
    private fun validateTaskDraft(draft: CalendarDraft) {
        if (draft.kind == "taskTemplate") {
            require(taskText(draft.data, "name").trim().length in 1..160) { "Enter a template name." }
            CalendarTaskPolicy.validate(draft.data["definition"] as? JsonObject ?: JsonObject(emptyMap()))
        } else if (draft.kind == "task") CalendarTaskPolicy.validate(draft.data)
    }

    // Saves a reward (title, description, star cost); only a parent may.
    fun saveReward(data: JsonObject, base: CalendarRecord?, draft: CalendarDraft, onDone: () -> Unit) =
        saveRecord("reward", data, base, draft.id, onDone)

    // Asks for a reward for a member; a parent approves it later, and only then are stars spent.
    fun requestReward(reward: CalendarRecord, member: MemberProfile) {
        val id = UUID.randomUUID().toString()
        val body = RewardRequestBody(id, UUID.randomUUID().toString(), member.id, reward.revision, "request")
        val data = RewardRedemptionData(
            taskText(reward.data, "title"), reward.id, reward.revision, member.id, member.name,
            taskText(reward.data, "cost", "0").toLongOrNull() ?: 0L, "requested", "request", Instant.now().toString(),
            session?.user?.id.orEmpty(), "user", member.name, lastActorName = member.name, lastNote = "",
        )
        val optimistic = record(id, "rewardRedemption", json.encodeToJsonElement(RewardRedemptionData.serializer(), data) as JsonObject)
        enqueue(id, "rewardRedemption", CalendarRequests.rewardRequest(reward.householdId, reward.id, body), null, optimistic, null, null)
    }

    // Shared lists, meals and recipes.
    // Who applies a batch here: the display's device id, else the signed-in user's member id.
    val rewardActorId: String?
        get() = deviceCredential?.id ?: state.value.snapshot?.members?.firstOrNull { it.userId == session?.user?.id }?.id

    private suspend fun pullCollaboration() = if (deviceToken != null) syncDisplay() else reload()

    // Asks the backend what an intent would change; nothing changes until the plan is applied.
    fun previewCollaboration(requestId: String, intent: JsonObject, onPlan: (CollaborationPreview) -> Unit) = launch {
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

    // Saves (data) or deletes (data null) a list, item, recipe or meal: the phone queues it in its
    // outbox (saveRecord, remove); a paired display sends it at once through the display/... twins.
    fun writeCollaborationRecord(kind: String, base: CalendarRecord?, data: JsonObject?, draftId: String? = null, onDone: () -> Unit = {}) {
        if (!isSharedDisplay()) return if (data == null) remove(base!!, onDone) else saveRecord(kind, data, base, draftId, onDone)
        launch {
            val call = if (data == null) CalendarRequests.displayDeleteRecord(base!!.id, DeleteRecordBody(UUID.randomUUID().toString(), base.revision))
                else CalendarRequests.displaySaveRecord(kind, RecordMutation(UUID.randomUUID().toString(), base?.id ?: UUID.randomUUID().toString(), base?.revision ?: 0, data))
            request(call.path, call.method, call.body)
            syncDisplay()
            onDone()
        }
    }

    fun setListItemChecked(item: CalendarRecord, checked: Boolean) =
        writeCollaborationRecord(item.kind, item, JsonObject(item.data + ("completed" to JsonPrimitive(checked))))

    fun hideOrShowRecipe(recipeId: String, hidden: Boolean, destination: String?, pending: Set<String>, reviewId: androidx.compose.runtime.MutableState<String?>) {
        val recipe = state.value.snapshot?.records?.firstOrNull { it.id == recipeId } ?: return
        writeCollaborationRecord("recipe", recipe, JsonObject(recipe.data + ("hidden" to JsonPrimitive(!hidden))))
    }

    // Saves an editor's draft as its record once the collaboration rules accept it, then drops the draft.
    fun commitCollaborationDraft(draft: CalendarDraft, onDone: () -> Unit) {
        CalendarCollaborationPolicy.validate(draft.kind, draft.data)
        if (!isSharedDisplay()) return commitDraft(state.value, draft, onDone)
        writeCollaborationRecord(draft.kind, draft.base ?: state.value.snapshot?.records?.firstOrNull { it.id == draft.recordId }, draft.data, draft.id, onDone)
    }

    // Photos and videos.
    // A paired display's own screen, which other areas' editors treat as shared.
    fun isSharedDisplay(): Boolean = deviceToken != null

    private var mediaManager: CalendarMediaManager? = null

    // Whose photos the device holds: the paired display, or the signed-in user in the selected household.
    internal fun mediaIdentity(): String =
        deviceCredential?.let { "device:${it.id}" } ?: session?.let { owner -> selected?.let { "user:${owner.user.id}:$it" } }.orEmpty()

    // One manager per identity: a new account, household or pairing gets a fresh one.
    val media: CalendarMediaManager
        get() {
            val identity = mediaIdentity()
            mediaManager?.takeIf { it.identity == identity }?.let { return it }
            mediaManager?.close()
            return CalendarMediaManager(application, this, identity, deviceCredential != null,
                deviceCredential?.householdId ?: selected.takeIf { identity.isNotEmpty() }).also { mediaManager = it }
        }


    // Connected calendars, weather and the AI helpers.
    // The household's connections live in the state (GET integrations); the OAuth flow in progress,
    // the checked feed and each writable connection's external writes live here.
    val integrations: IntegrationList? get() = mutable.value.integrations
    var integrationFlow by mutableStateOf<IntegrationFlow?>(null)
    var integrationPreview by mutableStateOf<IntegrationFeedPreview?>(null)
    var integrationWrites by mutableStateOf<Map<String, IntegrationWrites>>(emptyMap())
    private var flowWatch: Job? = null
    // The last weather reply, kept for its error code; a usable forecast also goes into the replica.
    var latestWeather by mutableStateOf<WeatherForecast?>(null)

    // Loads the connections into the state, then the writes of each writable connection of the
    // list that pick takes from the new state.
    fun load(pick: (CalendarState) -> IntegrationList?) = launch { selected?.let { loadIntegrations(it, pick) } }

    private suspend fun loadIntegrations(household: String, pick: (CalendarState) -> IntegrationList? = { it.integrations }) {
        val epoch = generation
        val list = send(CalendarRequests.listIntegrations(household), IntegrationList.serializer())
        if (epoch != generation) throw ScopeChanged()
        mutable.value = mutable.value.copy(integrations = list)
        integrationWrites = pick(mutable.value)?.connections.orEmpty().filter { it.canManage && !it.readOnly }
            .associate { it.id to send(CalendarRequests.integrationWrites(household, it.id), IntegrationWrites.serializer()) }
    }

    // Opens the provider's authorization page for a new connection, or for connectionId again
    // (reconnect asks for write access), then reads the flow until the provider has answered.
    fun startIntegration(provider: String, connectionId: String? = null, openUrl: (String) -> Unit, reconnect: Boolean = false) = launch {
        val household = selected ?: return@launch
        val body = IntegrationAuthorizeBody(provider, connectionId, "phone", UUID.randomUUID().toString(), if (reconnect) true else null)
        val flow = send(CalendarRequests.startIntegrationOAuth(household, body), IntegrationFlow.serializer())
        integrationFlow = flow
        flow.authorizationURL?.let(openUrl)
        val epoch = generation
        flowWatch?.cancel()
        flowWatch = viewModelScope.launch(Dispatchers.IO) {
            runLocalAction({ _, _ ->
                while (integrationFlow?.id == flow.id && integrationFlow?.status == "pending") {
                    delay(1_000)
                    val next = send(CalendarRequests.integrationFlow(household, flow.id), IntegrationFlow.serializer())
                    if (epoch != generation) throw ScopeChanged()
                    if (integrationFlow?.id == flow.id) integrationFlow = next
                }
            }, household, epoch)
        }
    }

    fun finishIntegration(requestId: String) = launch {
        val household = selected ?: return@launch
        val flow = integrationFlow ?: return@launch
        send(CalendarRequests.completeIntegrationOAuth(household, flow.id, RequestIdentity(requestId)), IntegrationConnection.serializer())
        integrationFlow = null
        loadIntegrations(household)
    }

    fun dismissIntegrationFlow() {
        flowWatch?.cancel()
        integrationFlow = null
    }

    // One command on a connection: "/calendars", "/sync" and "/writes/{w}/resolve" with POST, ""
    // with DELETE to remove it. The connections and the calendar load again after it.
    fun integrationCommand(connectionId: String, path: String, method: String, body: JsonElement) = launch {
        val household = selected ?: return@launch
        request("households/${android.net.Uri.encode(household)}/integrations/${android.net.Uri.encode(connectionId)}$path", method, body)
        loadIntegrations(household)
        reload()
    }

    fun previewIntegrationFeed(url: String) = launch {
        val household = selected ?: return@launch
        integrationPreview = null
        integrationPreview = send(CalendarRequests.previewCalendarFeed(household, IntegrationFeedPreviewBody(url)), IntegrationFeedPreview.serializer())
    }

    // onDone runs once the backend took the subscription; its events come with the next pull.
    fun subscribeIntegrationFeed(feedUrl: String, name: String, idempotencyKey: String, onDone: () -> Unit) = launch {
        val household = selected ?: return@launch
        send(CalendarRequests.subscribeCalendarFeed(household, IntegrationFeedBody(feedUrl, name, idempotencyKey)), IntegrationConnection.serializer())
        integrationPreview = null
        onDone()
        loadIntegrations(household)
        reload()
    }

    fun clearIntegrationPreview() {
        integrationPreview = null
    }

    // The phone reads its household's forecast, a paired display its own; a forecast with current
    // conditions is kept in the replica for the weather card.
    fun refreshWeather() {
        launch { readWeather() }
    }

    private suspend fun readWeather() {
        val epoch = generation
        val credential = deviceCredential
        val owner = session
        val forecast = if (credential != null) send(CalendarRequests.displayWeather(), WeatherForecast.serializer())
        else send(CalendarRequests.weather(selected ?: return), WeatherForecast.serializer())
        if (epoch != generation) throw ScopeChanged()
        latestWeather = forecast
        val current = replica ?: return
        val scope = if (credential != null) replicaScope(credential) else userScope(owner ?: return, current.householdId)
        if (forecast.current != null) store(scope, current.copy(weather = forecast), epoch)
    }

    // A draft of one event from text and an optional screenshot (JPEG, PNG or WebP up to 2 MB);
    // null when the assistant found none.
    suspend fun suggestEvent(family: String, input: String, locale: String, image: android.net.Uri?): AiEventDraft? {
        val picture = image?.let { uri ->
            withContext(Dispatchers.IO) {
                val type = application.contentResolver.getType(uri)
                val bytes = runCatching { application.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull()
                require(type in listOf("image/jpeg", "image/png", "image/webp") && bytes != null && bytes.size <= 2 * 1024 * 1024) {
                    "Choose a readable JPEG, PNG or WebP screenshot up to 2 MB."
                }
                AiEventDraftImage(type!!, Base64.encodeToString(bytes, Base64.NO_WRAP))
            }
        }
        return send(CalendarRequests.suggestEvent(family, AiEventDraftBody(input, locale, picture)), AiEventDraftResult.serializer()).draft
    }

    // The transcript of a recording (Base64 16 kHz PCM).
    suspend fun transcribeEventVoice(family: String, locale: String, audio: String): String =
        send(CalendarRequests.transcribeEventVoice(family, AiVoiceBody(audio, locale)), AiVoiceResult.serializer()).text

    // Reminders, background sync and updates.
    // Plans the reminders of a loaded snapshot and its occurrences, unless another load took over.
    // It runs beside the load, which doesn't wait for it.
    private fun replaceReminders(current: CalendarReplica, epoch: Long) {
        val snapshot = CalendarSyncEngine.project(current) ?: return
        viewModelScope.launch(Dispatchers.IO) { CalendarReminders.replace(application, snapshot, current.occurrences) { epoch == generation } }
    }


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
