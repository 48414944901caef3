// Stand-in for the calendar backend (BuildConfig.API_BASE_URL) and the sign-in providers' authorization pages: turns one request (method, path, query, bearer token, JSON body) into a reply computed from CalendarBackendState, shaped by the project's own @Serializable types.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.CalendarAccountExport
import app.lorsaza.calendar.core.CalendarAuthOptions
import app.lorsaza.calendar.core.CalendarBoot
import app.lorsaza.calendar.core.CalendarCapabilities
import app.lorsaza.calendar.core.CalendarConfig
import app.lorsaza.calendar.core.CalendarHouseholdExport
import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.CalendarSession
import app.lorsaza.calendar.core.ClaimPairingBody
import app.lorsaza.calendar.core.DeleteAccountBody
import app.lorsaza.calendar.core.DeleteCalendarBody
import app.lorsaza.calendar.core.DeletedResult
import app.lorsaza.calendar.core.DeviceCredential
import app.lorsaza.calendar.core.DeviceHeartbeat
import app.lorsaza.calendar.core.DisplayState
import app.lorsaza.calendar.core.EmailBody
import app.lorsaza.calendar.core.EmailResult
import app.lorsaza.calendar.core.EntityAccess
import app.lorsaza.calendar.core.Household
import app.lorsaza.calendar.core.HouseholdInput
import app.lorsaza.calendar.core.ManagedDevice
import app.lorsaza.calendar.core.OAuthExchangeBody
import app.lorsaza.calendar.core.OAuthStartBody
import app.lorsaza.calendar.core.OAuthStartResult
import app.lorsaza.calendar.core.PairingClaimed
import app.lorsaza.calendar.core.PairingConfirm
import app.lorsaza.calendar.core.PairingResult
import app.lorsaza.calendar.core.PairingStart
import app.lorsaza.calendar.core.PairingStatus
import app.lorsaza.calendar.core.PairingVerifier
import app.lorsaza.calendar.core.RecordTombstone
import app.lorsaza.calendar.core.RefreshBody
import app.lorsaza.calendar.core.RevokedResult
import app.lorsaza.calendar.core.SignOutResult
import app.lorsaza.calendar.core.Snapshot
import app.lorsaza.calendar.core.SyncDelta
import app.lorsaza.calendar.core.SyncPage
import app.lorsaza.calendar.core.SyncRequest
import app.lorsaza.calendar.core.VerifyBody
import app.lorsaza.calendar.stubs.CalendarBackendState.Device
import app.lorsaza.calendar.stubs.CalendarBackendState.HouseholdEntry
import app.lorsaza.calendar.stubs.CalendarBackendState.OAuthAttempt
import app.lorsaza.calendar.stubs.CalendarBackendState.Pairing
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.ZoneId
import java.util.Base64
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** A failed call: the HTTP status and the body `{"error":{"code","message"}}` that CalendarModelRequestCall reads. */
class StandInError(val status: Int, val code: String, override val message: String) : RuntimeException(message) {
    fun body(): String = buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } }.toString()
}

/** [bytes], when given, is sent instead of [body] (a file such as an APK). */
internal class StandInReply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap(), val bytes: ByteArray? = null)

/** One decoded HTTP call; [on] matches it against a route such as "pairings/STAR/status" and returns the STAR parts. */
/** [host] is the request's Host header: one server answers for every host name the test JVM maps here. */
internal class StandInCall(val method: String, val segments: List<String>, val query: Map<String, String>, val bearer: String?, val body: String, val host: String? = null, val parentGrant: String? = null, val raw: ByteArray = body.toByteArray()) {
    fun on(method: String, pattern: String): List<String>? {
        val parts = pattern.split('/')
        if (method != this.method || parts.size != segments.size) return null
        if (!parts.indices.all { parts[it] == "*" || parts[it] == segments[it] }) return null
        return parts.indices.filter { parts[it] == "*" }.map { segments[it] }
    }
}

internal class CalendarBackendRoutes(internal val s: CalendarBackendState) {
    private val read = Json { ignoreUnknownKeys = true }
    private val write = Json { encodeDefaults = false }

    fun handle(c: StandInCall): StandInReply = synchronized(s) {
        c.on("GET", "config")?.let { return ok(CalendarConfig.serializer(), config()) }
        c.on("POST", "auth/otp")?.let { return ok(EmailResult.serializer(), sendCode(body(c, EmailBody.serializer()))) }
        c.on("POST", "auth/verify")?.let { return ok(CalendarSession.serializer(), verify(body(c, VerifyBody.serializer()))) }
        c.on("POST", "auth/refresh")?.let { return ok(CalendarSession.serializer(), refresh(body(c, RefreshBody.serializer()))) }
        c.on("POST", "auth/start")?.let { return ok(OAuthStartResult.serializer(), startOAuth(body(c, OAuthStartBody.serializer()))) }
        c.on("GET", "oauth/authorize")?.let { return authorize(c.query["attempt"].orEmpty()) }
        c.on("POST", "auth/exchange")?.let { return ok(CalendarSession.serializer(), exchange(body(c, OAuthExchangeBody.serializer()))) }
        c.on("POST", "auth/logout")?.let { return ok(SignOutResult.serializer(), logout(c, body(c, RefreshBody.serializer()))) }
        c.on("GET", "me")?.let { return ok(CalendarBoot.serializer(), me(c)) }
        c.on("GET", "me/export")?.let { return ok(CalendarAccountExport.serializer(), export(c)) }
        c.on("DELETE", "me")?.let { return ok(DeletedResult.serializer(), deleteCalendar(c, body(c, DeleteCalendarBody.serializer()).confirm)) }
        c.on("DELETE", "account")?.let { return ok(DeletedResult.serializer(), deleteAccount(c, body(c, DeleteAccountBody.serializer()).confirm)) }
        c.on("POST", "households")?.let { return ok(Household.serializer(), createHousehold(c, body(c, HouseholdInput.serializer())), 201) }
        c.on("POST", "households/*/sync")?.let { (id) -> return ok(SyncPage.serializer(), householdSync(c, id, body(c, SyncRequest.serializer()))) }
        c.on("POST", "households/*/pair")?.let { (id) -> return ok(PairingClaimed.serializer(), claim(c, id, body(c, ClaimPairingBody.serializer()))) }
        c.on("POST", "pairings")?.let { return ok(PairingResult.serializer(), beginPairing(body(c, PairingStart.serializer())), 201) }
        c.on("POST", "pairings/*/status")?.let { (id) -> return ok(PairingStatus.serializer(), status(id, body(c, PairingVerifier.serializer()))) }
        c.on("POST", "pairings/*/confirm")?.let { (id) -> return ok(DeviceCredential.serializer(), confirm(id, body(c, PairingConfirm.serializer()))) }
        c.on("POST", "pairings/*/cancel")?.let { (id) -> return ok(RevokedResult.serializer(), cancel(id, body(c, PairingVerifier.serializer()))) }
        c.on("POST", "display/sync")?.let { return ok(SyncPage.serializer(), sync(device(c), body(c, SyncRequest.serializer()), c.query["includeState"] == "true")) }
        c.on("GET", "display/state")?.let { return ok(DisplayState.serializer(), s.displayState(device(c))) }
        c.on("GET", "display/snapshot")?.let { return ok(Snapshot.serializer(), s.snapshot(device(c).householdId, DISPLAY_ROLE)) }
        c.on("POST", "display/heartbeat")?.let { return ok(ManagedDevice.serializer(), heartbeat(device(c), body(c, DeviceHeartbeat.serializer()))) }
        // Each area's endpoints (CalendarBackend<Area>Routes.kt) answer here, one line an area.
        familyRoutes(c)?.let { return it }
        connectRoutes(c)?.let { return it }
        // Task kinds answer before the general records of the events area.
        taskRoutes(c)?.let { return it }
        eventsRoutes(c)?.let { return it }
        updateRoutes(c)?.let { return it }
        displayRoutes(c)?.let { return it }
        mediaRoutes(c)?.let { return it }
        remindRoutes(c)?.let { return it }
        collaborationRoutes(c)?.let { return it }
        throw StandInError(404, "not_found", "The stand-in serves no ${c.method} ${c.segments.joinToString("/")}.")
    }

    internal fun <T> ok(serializer: SerializationStrategy<T>, value: T, status: Int = 200) = StandInReply(status, write.encodeToString(serializer, value))

    internal fun <T> body(c: StandInCall, serializer: DeserializationStrategy<T>): T =
        runCatching { read.decodeFromString(serializer, c.body.ifBlank { "{}" }) }
            .getOrElse { throw StandInError(400, "invalid_request", "The request body is not a valid ${serializer.descriptor.serialName.substringAfterLast('.')}.") }

    internal fun requireInput(condition: Boolean, message: String) { if (!condition) throw StandInError(400, "invalid_request", message) }

    // ---- auth ----

    private fun config() = CalendarConfig(
        product = "calendar", schemaVersion = 1, local = true,
        // auth/start serves both providers (the stand-in's own authorization page stands in for them).
        auth = CalendarAuthOptions(email = true, apple = true, google = true),
        // Nothing behind the features set false is served yet.
        capabilities = CalendarCapabilities(collaboration = false, icsImport = false, externalCalendars = true, media = false, billing = false, ai = true),
        pollIntervalSeconds = 15,
    )

    private fun sendCode(body: EmailBody): EmailResult {
        val email = body.email.trim().lowercase()
        requireInput(Regex("^[^@\\s]+@[^@\\s]+$").matches(email), "Enter a valid email address.")
        s.userFor(email)
        val code = s.newDigits(8)
        s.codes[email] = code
        // The config says local = true, so the code is handed back instead of mailed.
        return EmailResult(sent = true, localCode = code)
    }

    private fun verify(body: VerifyBody): CalendarSession {
        val email = body.email.trim().lowercase()
        if (s.codes[email] == null || s.codes[email] != body.code.trim()) throw StandInError(400, "invalid_code", "That code is not valid. Request a new one.")
        s.codes.remove(email)
        return sessionView(s.newSession(s.userFor(email).id))
    }

    private fun refresh(body: RefreshBody): CalendarSession {
        val old = body.refreshToken?.let { s.refreshable.remove(it) } ?: throw unauthorized()
        s.sessions.remove(old.accessToken)
        return sessionView(s.newSession(old.userId))
    }

    private fun sessionView(session: CalendarBackendState.Session) =
        CalendarSession(session.accessToken, session.refreshToken, s.users.getValue(session.userId))

    private fun unauthorized() = StandInError(401, "unauthorized", "Sign in again.")

    internal fun user(c: StandInCall) = c.bearer?.let { s.sessions[it] }?.let { s.users.getValue(it.userId) } ?: throw unauthorized()

    internal fun device(c: StandInCall): Device = c.bearer?.let { token -> s.devices.values.firstOrNull { it.token == token } } ?: throw unauthorized()

    private fun me(c: StandInCall): CalendarBoot {
        val user = user(c)
        val households = s.households.values.mapNotNull { entry -> s.role(entry.id, user.id)?.let { s.householdView(entry, it) } }
        return CalendarBoot(user, households)
    }

    // ---- OAuth (apple, google) ----

    private fun startOAuth(body: OAuthStartBody): OAuthStartResult {
        requireInput(body.provider in listOf("apple", "google"), "Unknown sign-in provider.")
        requireInput(body.challenge.isNotBlank() && body.redirectUri.isNotBlank(), "A challenge and a redirect URI are required.")
        val attempt = OAuthAttempt(s.newId("oauth"), body.provider, body.challenge, body.redirectUri, s.now().plus(s.pairingTtl))
        s.oauthAttempts[attempt.id] = attempt
        return OAuthStartResult(attempt.id, attempt.provider,
            "${app.lorsaza.calendar.core.BuildConfig.API_BASE_URL}/oauth/authorize?attempt=${attempt.id}", attempt.expiresAt.toString())
    }

    /** The provider's page: it grants the account signed in there and sends the browser back to the app with a code. */
    private fun authorize(attemptId: String): StandInReply {
        val attempt = s.oauthAttempts[attemptId]?.takeIf { s.now().isBefore(it.expiresAt) }
            ?: throw StandInError(404, "attempt_not_found", "This sign-in has expired. Start again in the app.")
        val email = s.oauthAccounts[attempt.provider] ?: throw StandInError(403, "access_denied", "No ${attempt.provider} account is signed in.")
        val granted = attempt.copy(code = s.newToken(), userId = s.userFor(email).id)
        s.oauthAttempts[granted.id] = granted
        val location = "${granted.redirectUri}?code=${URLEncoder.encode(granted.code, Charsets.UTF_8)}"
        return StandInReply(302, "{}", mapOf("Location" to location))
    }

    private fun exchange(body: OAuthExchangeBody): CalendarSession {
        val attempt = s.oauthAttempts[body.attemptId]
        if (attempt?.code == null || attempt.code != body.code || !s.now().isBefore(attempt.expiresAt)) {
            throw StandInError(400, "invalid_code", "This sign-in has expired. Start again in the app.")
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(body.verifier.toByteArray())
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != attempt.challenge) {
            throw StandInError(400, "invalid_verifier", "This sign-in was started elsewhere.")
        }
        s.oauthAttempts.remove(attempt.id)
        return sessionView(s.newSession(attempt.userId!!))
    }

    /** Ends the session of the bearer and of the refresh token; unknown ones are already ended. */
    private fun logout(c: StandInCall, body: RefreshBody): SignOutResult {
        listOfNotNull(c.bearer?.let { s.sessions[it] }, body.refreshToken?.let { s.refreshable[it] }).forEach {
            s.sessions.remove(it.accessToken)
            s.refreshable.remove(it.refreshToken)
        }
        return SignOutResult()
    }

    // ---- account ----

    private fun export(c: StandInCall): CalendarAccountExport {
        val user = user(c)
        val at = s.now().toString()
        val households = s.households.values.mapNotNull { entry ->
            val role = s.role(entry.id, user.id) ?: return@mapNotNull null
            val records = s.records(entry.id)
            CalendarHouseholdExport(s.householdView(entry, role), s.members(entry.id), records.filter { !it.deleted }, balances = emptyMap(),
                devices = s.calendarDevices(entry.id), cursor = entry.revision, version = 1, product = "calendar", exportedAt = at,
                ledger = emptyList(), archivedRecords = records.filter { it.deleted })
        }
        return CalendarAccountExport(1, "calendar", at, user, households)
    }

    /** Calendar data only: owned households go, memberships elsewhere are revoked; the account stays. */
    private fun deleteCalendar(c: StandInCall, confirm: String): DeletedResult {
        val user = user(c)
        requireInput(confirm == "DELETE CALENDAR", "Type DELETE CALENDAR to confirm.")
        leaveCalendar(user.id)
        return DeletedResult(deleted = true)
    }

    /** The whole account: its calendar data, then the user and every session of it. */
    private fun deleteAccount(c: StandInCall, confirm: String): DeletedResult {
        val user = user(c)
        requireInput(confirm == "DELETE LUMORA ACCOUNT", "Type DELETE LUMORA ACCOUNT to confirm.")
        leaveCalendar(user.id)
        s.users.remove(user.id)
        s.sessions.values.removeAll { it.userId == user.id }
        s.refreshable.values.removeAll { it.userId == user.id }
        return DeletedResult(deleted = true)
    }

    private fun leaveCalendar(userId: String) {
        s.households.values.filter { s.role(it.id, userId) == "owner" }.forEach { s.removeHousehold(it.id) }
        s.members.values.filter { it.userId == userId && it.revokedAt == null }.forEach { member ->
            s.members[member.id] = member.copy(revokedAt = s.now().toString())
            val revision = s.bump(member.householdId)
            s.households[member.householdId] = s.household(member.householdId).copy(membersRevision = revision)
        }
    }

    private fun createHousehold(c: StandInCall, body: HouseholdInput): Household {
        val user = user(c)
        requireInput(body.name.isNotBlank(), "Enter a household name.")
        requireInput(runCatching { ZoneId.of(body.timeZone) }.isSuccess, "Unknown time zone.")
        val entry = s.createHousehold(user, body.name.trim(), body.timeZone, body.locale ?: "en")
        return s.householdView(entry, "owner")
    }

    // ---- pairing ----

    private fun pairing(id: String, verifier: String): Pairing {
        val pairing = s.pairings[id] ?: throw StandInError(404, "pairing_not_found", "This pairing no longer exists.")
        if (pairing.verifier != verifier) throw StandInError(403, "invalid_verifier", "This pairing belongs to another display.")
        return pairing
    }

    private fun expired(pairing: Pairing) = pairing.deviceId == null && !s.now().isBefore(pairing.expiresAt)

    private fun refuseExpired(pairing: Pairing) {
        if (expired(pairing)) throw StandInError(410, "pairing_expired", "This pairing code has expired. Start again on the display.")
    }

    private fun result(pairing: Pairing) = PairingResult(pairing.id, pairing.code, pairing.verifier, pairing.expiresAt.toString(),
        "${app.lorsaza.calendar.core.BuildConfig.API_BASE_URL}/calendar/app?pair=${pairing.code}&pairing=${pairing.id}")

    private fun beginPairing(body: PairingStart): PairingResult {
        requireInput(Regex("^[A-Za-z0-9_-]{1,128}$").matches(body.id), "A pairing id is 1 to 128 letters, digits, '-' or '_'.")
        requireInput(Regex("^[0-9]{8}$").matches(body.code), "A pairing code is eight digits.")
        requireInput(body.verifier.isNotBlank() && body.verifier.length <= 512, "A pairing verifier is 1 to 512 characters.")
        s.pairings[body.id]?.let { existing ->
            // A repeated start (same id, code and verifier) gets the same pairing back.
            if (existing.code == body.code && existing.verifier == body.verifier && !expired(existing)) return result(existing)
            throw StandInError(409, "pairing_exists", "This pairing id is taken.")
        }
        if (s.pairings.values.any { it.code == body.code && it.deviceId == null && !expired(it) }) {
            throw StandInError(409, "pairing_code_in_use", "This pairing code is in use. Choose another.")
        }
        val pairing = Pairing(body.id, body.code, body.verifier, s.now().plus(s.pairingTtl))
        s.pairings[pairing.id] = pairing
        return result(pairing)
    }

    private fun status(id: String, body: PairingVerifier): PairingStatus {
        val pairing = pairing(id, body.verifier)
        refuseExpired(pairing)
        val claimant = pairing.claimantMemberId?.let { s.members[it] }
        return PairingStatus(pairing.name, pairing.claimed, pairing.expiresAt.toString(),
            householdName = pairing.householdId?.let { s.households[it]?.name }, claimantName = claimant?.name,
            authorizationChanged = false)
    }

    private fun claim(c: StandInCall, householdId: String, body: ClaimPairingBody): PairingClaimed {
        val user = user(c)
        val household: HouseholdEntry = s.households[householdId] ?: throw StandInError(404, "not_found", "This household does not exist.")
        val role = s.role(household.id, user.id) ?: throw StandInError(403, "forbidden", "You are not a member of this household.")
        if (role == "viewer") throw StandInError(403, "forbidden", "Viewers cannot add displays.")
        requireInput(body.name.isNotBlank(), "Name the display.")
        requireInput(body.requestId.isNotBlank(), "A request id is required.")
        val code = body.code.trim()
        val pairing = s.pairings.values.filter { it.code == code && (body.pairingId == null || it.id == body.pairingId) }
            .maxByOrNull { it.expiresAt } ?: throw StandInError(404, "pairing_not_found", "No display shows this code.")
        refuseExpired(pairing)
        if (pairing.claimed) {
            // A retried claim (same household and request id) succeeds again; any other is refused.
            if (pairing.householdId == household.id && pairing.claimRequestId == body.requestId) return PairingClaimed(pairing.id, "claimed")
            throw StandInError(409, "pairing_claimed", "This display has already been claimed.")
        }
        val member = s.members.values.first { it.householdId == household.id && it.userId == user.id && it.revokedAt == null }
        s.pairings[pairing.id] = pairing.copy(name = body.name.trim(), householdId = household.id, claimantMemberId = member.id, claimRequestId = body.requestId)
        return PairingClaimed(pairing.id, "claimed")
    }

    private fun confirm(id: String, body: PairingConfirm): DeviceCredential {
        val pairing = pairing(id, body.verifier)
        refuseExpired(pairing)
        val householdId = pairing.householdId ?: throw StandInError(409, "pairing_not_claimed", "No phone has claimed this display yet.")
        requireInput(body.token.isNotBlank() && body.token.length <= 512, "A device token is 1 to 512 characters.")
        pairing.deviceId?.let { deviceId ->
            // A retried confirm with the same token gets the same credential; the device stays as it is.
            val device = s.devices[deviceId]
            if (device != null && device.token == body.token) return DeviceCredential(device.id, device.token, device.householdId)
            throw StandInError(409, "pairing_confirmed", "This pairing was already confirmed.")
        }
        if (s.devices.values.any { it.token == body.token }) throw StandInError(409, "token_in_use", "Choose another device token.")
        // The display's own token becomes its bearer credential.
        val device = Device(s.newId("device"), householdId, body.token, s.initialConfiguration(pairing.name, householdId),
            settingsVersion = 1, appliedVersion = 0, lastSeenAt = null, health = JsonObject(emptyMap()))
        s.devices[device.id] = device
        s.devicesChanged(householdId)
        s.pairings[id] = pairing.copy(deviceId = device.id)
        return DeviceCredential(device.id, device.token, householdId)
    }

    private fun cancel(id: String, body: PairingVerifier): RevokedResult {
        pairing(id, body.verifier)
        s.pairings.remove(id)
        return RevokedResult(revoked = true)
    }

    // ---- display ----

    private fun sync(device: Device, body: SyncRequest, includeState: Boolean): SyncPage {
        val seen = touch(device)
        return syncPage(s.household(seen.householdId), DISPLAY_ROLE, body, if (includeState) s.displayState(seen) else null)
    }

    /** A phone's pull: the household as its member's role sees it. */
    private fun householdSync(c: StandInCall, householdId: String, body: SyncRequest): SyncPage {
        val user = user(c)
        val entry = s.households[householdId] ?: throw StandInError(404, "not_found", "This household does not exist.")
        val role = s.role(entry.id, user.id) ?: throw StandInError(403, "forbidden", "You are not a member of this household.")
        return syncPage(entry, role, body, null)
    }

    /**
     * Cursors are "epoch.revision". No cursor, or one that is not of this household's epoch or is
     * ahead of it, gets a reset page with a full snapshot; any other gets the changes after it, at
     * most `limit` records per page.
     */
    private fun syncPage(entry: HouseholdEntry, role: String, body: SyncRequest, state: DisplayState?): SyncPage {
        val base = body.cursor
        val from = base?.takeIf { it.substringBefore('.') == entry.epoch }?.substringAfter('.')?.toLongOrNull()?.takeIf { it in 0..entry.revision }
        val records = s.records(entry.id)
        // Every member reads all of the household's records, so a deleted one stays readable: a change queued for it is kept as an item_deleted conflict.
        val access = body.probeIds.orEmpty().mapNotNull { id ->
            records.firstOrNull { it.id == id }?.let { EntityAccess(it.id, readable = true, editable = !it.deleted, deleted = it.deleted, revision = it.revision) }
        }
        fun cursor(revision: Long) = "${entry.epoch}.$revision"
        if (from == null) {
            return SyncPage(entry.id, entry.epoch, accessRevision = 0, latestRevision = entry.revision, serverTime = s.now().toString(),
                access = access, baseCursor = base, cursor = cursor(entry.revision), hasMore = false, reset = true,
                resetReason = if (base == null) "initial" else "invalid_cursor", snapshot = s.snapshot(entry.id, role),
                revision = entry.revision, displayState = state)
        }
        val changed = records.filter { it.revision > from }.sortedBy { it.revision }
        val limit = body.limit?.takeIf { it > 0 }?.toInt() ?: changed.size
        val page: List<CalendarRecord> = changed.take(limit)
        val hasMore = page.size < changed.size
        val upTo = if (hasMore) page.last().revision else entry.revision
        fun within(revision: Long) = revision > from && revision <= upTo
        val deleted = page.filter { it.deleted }
        val delta = SyncDelta(
            records = page.filter { !it.deleted }, removedIds = deleted.map { it.id },
            eventSeriesIds = page.filter { it.kind == "event" }.map { it.id }, eventExceptions = page.flatMap { s.exceptions(it.id) },
            household = if (within(entry.householdRevision)) s.householdView(entry, role) else null,
            members = if (within(entry.membersRevision)) s.members(entry.id) else null,
            devices = if (within(entry.devicesRevision)) s.calendarDevices(entry.id) else null,
            balances = s.taskBalances[entry.id]?.toMap(),
            tombstones = deleted.map { RecordTombstone(it.id, it.revision) },
        )
        return SyncPage(entry.id, entry.epoch, accessRevision = 0, latestRevision = entry.revision, serverTime = s.now().toString(),
            access = access, baseCursor = base, cursor = cursor(upTo), hasMore = hasMore, reset = false, resetReason = "",
            delta = delta, revision = upTo, displayState = state)
    }

    private fun heartbeat(device: Device, body: DeviceHeartbeat): ManagedDevice {
        val health = write.encodeToJsonElement(DeviceHeartbeat.serializer(), body) as JsonObject
        val updated = touch(device).copy(appliedVersion = body.appliedVersion, health = health)
        s.devices[updated.id] = updated
        return s.managedDevice(updated)
    }

    /** Any display call counts as a sign of life. */
    private fun touch(device: Device): Device = device.copy(lastSeenAt = s.now()).also { s.devices[it.id] = it }

    private companion object {
        /** The household role a display reads with; its editing rights come from allowEditing. */
        const val DISPLAY_ROLE = "viewer"
    }
}
