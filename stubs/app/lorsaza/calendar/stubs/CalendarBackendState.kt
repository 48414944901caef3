// Stand-in for the calendar backend (BuildConfig.API_BASE_URL) and for the sign-in providers behind its OAuth: the in-memory state it keeps (users, sessions, OAuth attempts and provider accounts, households, members, records with revisions, pairings, devices, calendar connections and feeds, weather places, parent PINs), the views it builds from that state, and the seeding and inspection methods tests use.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.BillingLimits
import app.lorsaza.calendar.core.CalendarDevice
import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.CalendarSource
import app.lorsaza.calendar.core.EventSeriesInfo
import app.lorsaza.calendar.core.CalendarUpdateRelease
import app.lorsaza.calendar.core.CalendarUser
import app.lorsaza.calendar.core.DeviceConfiguration
import app.lorsaza.calendar.core.DisplayState
import app.lorsaza.calendar.core.Entitlement
import app.lorsaza.calendar.core.EventException
import app.lorsaza.calendar.core.Household
import app.lorsaza.calendar.core.IntegrationConnection
import app.lorsaza.calendar.core.ManagedDevice
import app.lorsaza.calendar.core.MemberProfile
import app.lorsaza.calendar.core.PhotoMemberCandidate
import app.lorsaza.calendar.core.PresentationState
import app.lorsaza.calendar.core.ReminderDelivery
import app.lorsaza.calendar.core.ReminderRegistration
import app.lorsaza.calendar.core.Snapshot
import app.lorsaza.calendar.core.WeatherPlace
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Everything the stand-in knows. Entries are immutable values replaced on change; every public
 * method and every request (see CalendarBackendRoutes) runs under this object's monitor.
 */
class CalendarBackendState(
    /** How long a display's pairing code stays valid. */
    val pairingTtl: Duration = Duration.ofMinutes(10),
    /** A device counts as online while its last heartbeat or sync is at most this old. */
    val onlineWindow: Duration = Duration.ofMinutes(2),
) {
    data class Session(val accessToken: String, val refreshToken: String, val userId: String)

    data class HouseholdEntry(
        val id: String, val name: String, val timeZone: String, val locale: String,
        /** Changes only if the household's history is thrown away; part of every sync cursor. */
        val epoch: String,
        /** Bumped by every change that a sync page carries. */
        val revision: Long,
        val settingsVersion: Long,
        /** Revisions at which the household itself, its members and its devices last changed. */
        val householdRevision: Long, val membersRevision: Long, val devicesRevision: Long,
        /** As the billing stand-in the backend answers unpaid: each household is on the free plan. */
        val entitlement: Entitlement = Entitlement(policyActive = true, BillingLimits(displays = 1, externalConnections = 1, customDashboard = false, advancedAutomation = false)),
    )

    data class Pairing(
        val id: String, val code: String, val verifier: String, val expiresAt: Instant,
        /** The name the phone gave the display when claiming; empty before. */
        val name: String = "",
        val householdId: String? = null, val claimantMemberId: String? = null, val claimRequestId: String? = null,
        val deviceId: String? = null,
    ) {
        val claimed get() = householdId != null
    }

    data class Device(
        val id: String, val householdId: String, val token: String, val configuration: DeviceConfiguration,
        val settingsVersion: Long, val appliedVersion: Long, val lastSeenAt: Instant?, val health: JsonObject,
    )

    /** A sign-in started by auth/start; the provider's authorization gives it a code and the user. */
    data class OAuthAttempt(
        val id: String, val provider: String, val challenge: String, val redirectUri: String, val expiresAt: Instant,
        val code: String? = null, val userId: String? = null,
    )

    /** What a test gets back from [seedHousehold]. */
    data class Account(
        val userId: String, val email: String, val householdId: String, val memberId: String,
        val accessToken: String, val refreshToken: String,
    )

    internal val users = linkedMapOf<String, CalendarUser>()
    internal val codes = hashMapOf<String, String>()
    /** Live sessions by access token and by refresh token; an expired access token leaves only the second. */
    internal val sessions = hashMapOf<String, Session>()
    internal val refreshable = hashMapOf<String, Session>()
    internal val households = linkedMapOf<String, HouseholdEntry>()
    internal val members = linkedMapOf<String, MemberProfile>()
    internal val records = linkedMapOf<String, CalendarRecord>()
    internal val pairings = linkedMapOf<String, Pairing>()
    internal val devices = linkedMapOf<String, Device>()
    internal val oauthAttempts = linkedMapOf<String, OAuthAttempt>()
    /** The account each sign-in provider has signed in (provider to email), as its authorization page would. */
    internal val oauthAccounts = hashMapOf<String, String>()
    private val log = mutableListOf<String>()
    private val random = SecureRandom()
    @Volatile private var clockOffset: Duration = Duration.ZERO

    // ---- clock and ids ----

    fun now(): Instant = Instant.now().plus(clockOffset).truncatedTo(ChronoUnit.MILLIS)

    /** Moves the stand-in's clock forward, e.g. past a pairing's expiresAt. */
    @Synchronized fun advanceClock(by: Duration) { clockOffset = clockOffset.plus(by) }

    internal fun newId(prefix: String) = "$prefix-${UUID.randomUUID()}"
    internal fun newToken(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    internal fun newDigits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }

    // ---- seeding (for tests) ----

    /** Creates (or finds) the user, a household with that user as owner member, and a session. */
    @Synchronized
    fun seedHousehold(
        email: String = "parent@example.com",
        householdName: String = "Family",
        timeZone: String = "Europe/Berlin",
        locale: String = "en",
    ): Account {
        val user = userFor(email)
        val household = createHousehold(user, householdName, timeZone, locale)
        val member = members.values.first { it.householdId == household.id && it.userId == user.id }
        val session = newSession(user.id)
        return Account(user.id, user.email, household.id, member.id, session.accessToken, session.refreshToken)
    }

    /** Stores a record of any kind; an existing id is replaced. Each save gets the household's next revision. */
    @Synchronized
    fun seedRecord(householdId: String, kind: String, data: JsonObject, id: String = newId(kind)): CalendarRecord {
        val revision = bump(householdId)
        return CalendarRecord(id, householdId, kind, data, revision, deleted = false, updatedAt = now().toString())
            .also { records[id] = it }
    }

    /** A one-off timed event; start and end are wall times in [timeZone] (the household's by default). */
    @Synchronized
    fun seedEvent(
        householdId: String, title: String, start: LocalDateTime, end: LocalDateTime,
        timeZone: String = household(householdId).timeZone, memberIds: List<String> = emptyList(),
    ): CalendarRecord = seedRecord(householdId, "event", buildJsonObject {
        put("title", title); put("start", start.toString()); put("end", end.toString())
        put("timeZone", timeZone); put("allDay", false)
        putJsonArray("memberIds") { memberIds.forEach { add(it) } }
        putJsonObject("repeat") { put("frequency", "none"); put("interval", 1) }
        putJsonArray("excludedDates") { }
    })

    /** A display already paired with the household, as a confirmed pairing leaves it. */
    @Synchronized
    fun seedDevice(householdId: String, name: String = "Kitchen"): Device {
        val device = Device(newId("device"), householdId, newToken(), initialConfiguration(name, householdId),
            settingsVersion = 1, appliedVersion = 0, lastSeenAt = null, health = JsonObject(emptyMap()))
        devices[device.id] = device
        devicesChanged(householdId)
        return device
    }

    /** The provider [provider] ("apple" or "google") has [email] signed in: its authorization page grants that account. */
    @Synchronized
    fun seedOAuthAccount(provider: String, email: String) { oauthAccounts[provider] = email }

    /** Marks a record deleted at the household's next revision (a sync delta then removes it). */
    @Synchronized
    fun deleteRecord(recordId: String): CalendarRecord {
        val record = records[recordId] ?: error("No record $recordId")
        return record.copy(deleted = true, revision = bump(record.householdId), updatedAt = now().toString())
            .also { records[recordId] = it }
    }

    /** Lets a pairing's code run out now, without moving the clock. */
    @Synchronized
    fun expirePairing(id: String) {
        val pairing = pairings[id] ?: error("No pairing $id")
        pairings[id] = pairing.copy(expiresAt = now().minusSeconds(1))
    }

    /** Forgets an access token, as if it had expired; the refresh token still works. */
    @Synchronized
    fun expireAccessToken(accessToken: String) {
        sessions.remove(accessToken) ?: error("No session for that token")
    }

    // ---- inspection (for tests) ----

    @Synchronized fun users(): List<CalendarUser> = users.values.toList()
    @Synchronized fun otpCode(email: String): String? = codes[email.trim().lowercase()]
    @Synchronized fun household(id: String): HouseholdEntry = households[id] ?: error("No household $id")
    @Synchronized fun members(householdId: String): List<MemberProfile> = members.values.filter { it.householdId == householdId }
    @Synchronized fun records(householdId: String): List<CalendarRecord> = records.values.filter { it.householdId == householdId }
    @Synchronized fun pairings(): List<Pairing> = pairings.values.toList()
    @Synchronized fun pairing(id: String): Pairing? = pairings[id]
    @Synchronized fun devices(householdId: String? = null): List<Device> = devices.values.filter { householdId == null || it.householdId == householdId }
    /** Whether the access token still opens a session (auth/logout ends it). */
    @Synchronized fun sessionActive(accessToken: String): Boolean = sessions.containsKey(accessToken)
    /** "METHOD path -> status" for every request served, oldest first. */
    @Synchronized fun requests(): List<String> = log.toList()
    @Synchronized internal fun logRequest(line: String) { log += line }

    // ---- changes the routes make ----

    internal fun userFor(email: String): CalendarUser {
        val normalized = email.trim().lowercase()
        return users.values.firstOrNull { it.email == normalized }
            ?: CalendarUser(newId("user"), normalized).also { users[it.id] = it }
    }

    internal fun newSession(userId: String) = Session(newToken(), newToken(), userId).also {
        sessions[it.accessToken] = it
        refreshable[it.refreshToken] = it
    }

    internal fun createHousehold(user: CalendarUser, name: String, timeZone: String, locale: String): HouseholdEntry {
        val id = newId("household")
        households[id] = HouseholdEntry(id, name, timeZone, locale, epoch = newDigits(8), revision = 0, settingsVersion = 1,
            householdRevision = 0, membersRevision = 0, devicesRevision = 0)
        val revision = bump(id)
        val memberName = user.email.substringBefore('@').replaceFirstChar { it.uppercase() }
        val member = MemberProfile(UUID.randomUUID().toString(), id, user.id, memberName, "#265BFF", child = false, role = "owner", version = 1)
        members[member.id] = member
        return household(id).copy(householdRevision = revision, membersRevision = revision).also { households[id] = it }
    }

    /** Removes a household with everything in it: members, records, devices and its pairings. */
    internal fun removeHousehold(householdId: String) {
        households.remove(householdId)
        members.values.removeAll { it.householdId == householdId }
        records.values.removeAll { it.householdId == householdId }
        devices.values.removeAll { it.householdId == householdId }
        pairings.values.removeAll { it.householdId == householdId }
    }

    /** Gives the household its next revision and returns it. */
    internal fun bump(householdId: String): Long {
        val household = household(householdId)
        return (household.revision + 1).also { households[householdId] = household.copy(revision = it) }
    }

    internal fun devicesChanged(householdId: String) {
        val revision = bump(householdId)
        households[householdId] = household(householdId).copy(devicesRevision = revision)
    }

    // ---- views built from the state ----

    internal fun role(householdId: String, userId: String): String? =
        members.values.firstOrNull { it.householdId == householdId && it.userId == userId && it.revokedAt == null }?.role

    internal fun householdView(entry: HouseholdEntry, role: String) =
        Household(entry.id, entry.name, entry.timeZone, entry.locale, entry.revision, role, entry.settingsVersion,
            presentations[entry.id], weatherPlaces[entry.id], entry.entitlement)

    internal fun calendarDevices(householdId: String) =
        devices(householdId).map { CalendarDevice(it.id, it.configuration.name, it.lastSeenAt?.toString()) }

    /** The household as a reader with [role] sees it: members, live records and devices at the latest revision. */
    internal fun snapshot(householdId: String, role: String): Snapshot {
        val entry = household(householdId)
        return Snapshot(householdView(entry, role), members(householdId), records(householdId).filter { !it.deleted },
            balances = taskBalances[householdId]?.toMap().orEmpty(), devices = calendarDevices(householdId), cursor = entry.revision,
            eventExceptions = exceptions.values.filter { records[it.seriesId]?.householdId == householdId },
            calendars = calendarSources.values.filter { it.householdId == householdId }.takeIf { it.isNotEmpty() })
    }

    internal fun online(device: Device) = device.lastSeenAt?.let { !it.isBefore(now().minus(onlineWindow)) } ?: false

    internal fun managedDevice(device: Device) = ManagedDevice(device.id, device.configuration, device.settingsVersion,
        device.appliedVersion, device.lastSeenAt?.toString(), online(device), device.health)

    internal fun displayState(device: Device): DisplayState {
        val entry = household(device.householdId)
        return DisplayState(device.id, device.configuration, device.settingsVersion, device.appliedVersion,
            device.lastSeenAt?.toString(), online(device), device.health, entry.id, entry.name,
            device.configuration.locale, entry.timeZone, scopes = emptyList())
    }

    /** The configuration a display gets when its pairing is confirmed. */
    internal fun initialConfiguration(name: String, householdId: String) = DeviceConfiguration(
        name = name, brightness = 80, keepAwake = true, sleepEnabled = false, sleepStart = "22:00", sleepEnd = "07:00",
        locale = household(householdId).locale, textScale = "standard", timeFormat = "24h", allowEditing = true,
    )

    // ---- family, the parent lock, displays and presentation (CalendarBackendFamilyRoutes) ----

    data class Invitation(
        val id: String, val householdId: String, val role: String, val email: String?, val token: String,
        val expiresAt: Instant, val createdAt: Instant, val createdBy: String, val acceptedBy: String? = null, val revokedAt: Instant? = null,
    )

    /** A parent challenge (households/{id}/parent/challenge) and the grant its right PIN gets. */
    data class ParentChallengeEntry(val id: String, val householdId: String, val userId: String, val expiresAt: Instant)
    data class ParentGrantEntry(val token: String, val householdId: String, val userId: String, val expiresAt: Instant)

    /** How long a parent grant lasts. */
    @Volatile var parentGrantTtl: Duration = Duration.ofMinutes(10)
    /** The family PIN of each household; a household without one can't be unlocked. */
    internal val parentPins = hashMapOf<String, String>()
    internal val parentChallenges = hashMapOf<String, ParentChallengeEntry>()
    internal val parentGrants = hashMapOf<String, ParentGrantEntry>()
    internal val invitations = linkedMapOf<String, Invitation>()
    /** The members of each user's own Photos household, by user id. */
    internal val photoMembers = hashMapOf<String, List<PhotoMemberCandidate>>()
    internal val presentations = hashMapOf<String, PresentationState>()
    internal val weatherPlaces = hashMapOf<String, WeatherPlace>()

    @Synchronized fun seedParentPin(householdId: String, pin: String) { parentPins[householdId] = pin }
    @Synchronized fun seedPhotoMembers(userId: String, candidates: List<PhotoMemberCandidate>) { photoMembers[userId] = candidates }
    @Synchronized fun invitations(householdId: String): List<Invitation> = invitations.values.filter { it.householdId == householdId }

    /** A link invitation to the household, as its owner makes one. */
    @Synchronized
    fun seedInvitation(householdId: String, role: String = "adult"): Invitation {
        val owner = members(householdId).first { it.role == "owner" }
        return Invitation(newId("invitation"), householdId, role, null, newToken(), now().plus(Duration.ofDays(7)), now(), owner.userId!!)
            .also { invitations[it.id] = it }
    }

    internal fun householdChanged(householdId: String) {
        val revision = bump(householdId)
        households[householdId] = household(householdId).copy(householdRevision = revision)
    }

    internal fun membersChanged(householdId: String) {
        val revision = bump(householdId)
        households[householdId] = household(householdId).copy(membersRevision = revision)
    }
    // ---- connected calendars and weather (CalendarBackendConnectRoutes) ----

    /** A calendar of the account a provider ("google", "outlook") has signed in, with its events. */
    data class ProviderCalendar(val id: String, val name: String, val canWrite: Boolean, val events: List<ProviderEvent>)
    data class ProviderEvent(val title: String, val start: LocalDateTime, val end: LocalDateTime)

    /** An authorization started by integrations/authorize; the provider's page approves it. */
    data class IntegrationFlowEntry(
        val id: String, val householdId: String, val provider: String, val status: String, val expiresAt: Instant,
        val connectionId: String?, val writable: Boolean, val completeRequestId: String? = null,
    )

    internal val providerCalendars = hashMapOf<String, MutableList<ProviderCalendar>>()
    internal val integrationFlows = linkedMapOf<String, IntegrationFlowEntry>()
    internal val connections = linkedMapOf<String, IntegrationConnection>()
    /** The provider's calendar and event that a synced event record was read from (a taken write goes back there). */
    internal val providerCopies = hashMapOf<String, Pair<String, ProviderEvent>>()
    /** The ICS text of each feed link, as its server would serve it; a connection keeps its link here too. */
    internal val feeds = hashMapOf<String, String>()
    internal val feedLinks = hashMapOf<String, String>()
    internal val feedRequests = hashMapOf<String, String>()

    /** The provider's signed-in account has this calendar; a synced connection copies its events. */
    @Synchronized
    fun seedProviderCalendar(provider: String, name: String, canWrite: Boolean, events: List<ProviderEvent>): ProviderCalendar =
        ProviderCalendar(newId("cal"), name, canWrite, events).also { providerCalendars.getOrPut(provider) { mutableListOf() } += it }

    /** A calendar link whose server answers with [ics]. */
    @Synchronized fun seedFeed(url: String, ics: String) { feeds[url] = ics }
    @Synchronized fun seedWeatherPlace(householdId: String, place: WeatherPlace) {
        weatherPlaces[householdId] = place
        households[householdId] = household(householdId).copy(householdRevision = bump(householdId))
    }
    @Synchronized fun connections(householdId: String): List<IntegrationConnection> = connections.values.filter { it.householdId == householdId }
    // ---- events: exceptions of series and saved records ----

    /** One occurrence changed or cancelled, by series id and recurrence date; they travel with their series. */
    internal val exceptions = linkedMapOf<Pair<String, String>, EventException>()

    @Synchronized fun exceptions(seriesId: String): List<EventException> = exceptions.values.filter { it.seriesId == seriesId }

    /** Keeps a record at the household's next revision; its series' exceptions take that revision too. */
    internal fun stored(record: CalendarRecord): CalendarRecord {
        val saved = record.copy(revision = bump(record.householdId), updatedAt = now().toString())
        records[saved.id] = saved
        exceptions.replaceAll { key, it -> if (key.first == saved.id) it.copy(revision = saved.revision) else it }
        return saved
    }
    // ---- events: read-only events of another calendar ----

    /** An event that another calendar ([calendarId]) owns: the household may only classify it. */
    @Synchronized
    fun seedReadonlyEvent(householdId: String, title: String, start: LocalDateTime, end: LocalDateTime, calendarId: String = "external"): CalendarRecord =
        stored(seedEvent(householdId, title, start, end).copy(eventInfo = EventSeriesInfo(calendarId, "", editable = false)))

    /** The household's calendars besides its own, such as a two-way calendar of a connected account. */
    internal val calendarSources = linkedMapOf<String, CalendarSource>()

    /** A connected account's calendar ([sourceId] names the connection) that events may be written to unless [readOnly]. */
    @Synchronized
    fun seedCalendarSource(householdId: String, name: String, sourceId: String, readOnly: Boolean = false): CalendarSource =
        CalendarSource(newId("calendar"), householdId, name, "#0B8043", "google", readOnly, isDefault = false, sourceId = sourceId, version = 1, deleted = false)
            .also { calendarSources[it.id] = it; bump(householdId) }

    /** Ends every session of the user, as a sign-out elsewhere does: neither token opens one any more. */
    @Synchronized
    fun revokeSessions(userId: String) {
        sessions.values.removeAll { it.userId == userId }
        refreshable.values.removeAll { it.userId == userId }
    }

    // ---- updates: the update server (www.lorsaza.app) ----

    /** The release each package's feed entry announces, and the files served under /downloads/android/ by name. */
    internal val updateReleases = linkedMapOf<String, CalendarUpdateRelease>()
    internal val updateFiles = hashMapOf<String, ByteArray>()

    /** Publishes [apk] as [packageName]'s release [version]: the feed announces its size and SHA-256 and the signer [certificateSha256]. */
    @Synchronized
    fun publishUpdate(packageName: String, version: String, versionCode: Long, apk: ByteArray, certificateSha256: String, minimumSdk: Int = 29): CalendarUpdateRelease {
        val kind = "calendar-" + packageName.substringAfterLast('.')
        val name = "lorsaza-$kind-$version-beta.apk"
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        updateFiles[name] = apk
        return CalendarUpdateRelease(version, versionCode, packageName, kind, "https://www.lorsaza.app/downloads/android/$name",
            apk.size.toLong(), sha256, certificateSha256, minimumSdk).also { updateReleases[packageName] = it }
    }

    /** Serves other bytes under a published file's name, as a broken mirror would; the feed keeps announcing the original. */
    @Synchronized
    fun replaceUpdateFile(release: CalendarUpdateRelease, bytes: ByteArray) { updateFiles[release.url.substringAfterLast('/')] = bytes }
    // ---- tasks, task schedules and rewards ----

    /** Stars of each member, by household. */
    internal val taskBalances = linkedMapOf<String, MutableMap<String, Long>>()
    /** Each task occurrence's activity, oldest first. */
    internal val taskActivity = linkedMapOf<String, MutableList<app.lorsaza.calendar.core.TaskActivity>>()

    /** A member of the household who can't sign in (a child), for tests. */
    @Synchronized
    fun seedMember(householdId: String, name: String, child: Boolean = true): MemberProfile =
        MemberProfile(UUID.randomUUID().toString(), householdId, null, name, "#2E9E5B", child, role = "member", version = 1).also {
            members[it.id] = it
            membersChanged(householdId)
        }

    @Synchronized fun balance(householdId: String, memberId: String): Long = taskBalances[householdId]?.get(memberId) ?: 0L
    // ---- Photos and videos (CalendarBackendMediaRoutes.kt) ----

    /** An upload in progress: what begin announced and the parts received so far. */
    data class MediaUpload(val householdId: String, val begin: app.lorsaza.calendar.core.MediaUploadBegin, val parts: MutableMap<Long, ByteArray> = sortedMapOf(), var complete: Boolean = false)

    /** What one display receives: sent assets, its photo settings and per-photo looks, under one version. */
    data class MediaScreen(var version: Long = 1, var settings: app.lorsaza.calendar.core.MediaSettings, val sent: MutableList<String> = mutableListOf(),
        val presentations: MutableMap<String, app.lorsaza.calendar.core.MediaAssetPresentation> = linkedMapOf())

    /** Bytes of a part, and largest file, the stand-in takes. */
    var mediaChunkBytes = 256L * 1024
    var mediaLimitBytes = 512L * 1024 * 1024
    internal val mediaUploads = linkedMapOf<String, MediaUpload>()
    /** The stored original of each asset, by asset id. */
    internal val mediaBytes = linkedMapOf<String, ByteArray>()
    internal val mediaScreens = linkedMapOf<String, MediaScreen>()
    /** Delivery state of an asset on a screen, keyed "deviceId/assetId". */
    internal val mediaDelivery = linkedMapOf<String, app.lorsaza.calendar.core.MediaDeliveryItem>()
    /** One-time storage URLs: token to "upload/{id}/{part}" or "asset/{id}". */
    internal val mediaTokens = hashMapOf<String, String>()
    /** Each photo a user sent to a screen, in the order sent. */
    data class MediaSend(val householdId: String, val userId: String, val requestId: String, val assetId: String, val deviceId: String, val sentAt: String)
    internal val mediaSends = mutableListOf<MediaSend>()

    @Synchronized fun mediaOriginal(assetId: String): ByteArray? = mediaBytes[assetId]
    @Synchronized fun mediaDeliveryOf(deviceId: String, assetId: String) = mediaDelivery["$deviceId/$assetId"]
    @Synchronized fun mediaScreenSettings(deviceId: String) = mediaScreens[deviceId]?.settings

    /** A photo in the library as a finished upload leaves it, sent to [deviceIds] as a phone's send does. */
    @Synchronized
    fun seedMedia(householdId: String, filename: String, bytes: ByteArray, deviceIds: List<String>): CalendarRecord {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val asset = storeMedia(householdId, newId("media"), filename, "image/jpeg", bytes, sha256)
        deviceIds.forEach { d -> mediaScreen(d).run { sent += asset.id; version += 1; mediaDeliver(d, asset.id, version, "sent") } }
        return asset
    }

    /** Keeps a file's bytes and makes it a ready mediaAsset record under [id]. */
    internal fun storeMedia(householdId: String, id: String, filename: String, mime: String, bytes: ByteArray, sha256: String): CalendarRecord {
        mediaBytes[id] = bytes
        return seedRecord(householdId, "mediaAsset", buildJsonObject {
            put("title", filename.substringBeforeLast('.')); put("description", ""); put("filename", filename); put("mime", mime)
            put("bytes", bytes.size.toLong()); put("checksum", sha256); put("kind", if (mime.startsWith("video/")) "video" else "photo")
            put("state", "ready"); put("createdAt", now().toString())
        }, id)
    }

    internal fun mediaScreen(deviceId: String) = mediaScreens.getOrPut(deviceId) {
        MediaScreen(settings = app.lorsaza.calendar.core.MediaSettings(enabled = true, assetIds = emptyList(), idleSeconds = 300, photoSeconds = 10,
            cacheBytes = 1024L * 1_048_576, shuffle = false, muted = true))
    }

    internal fun mediaDeliver(deviceId: String, assetId: String, version: Long, status: String) {
        mediaDelivery["$deviceId/$assetId"] = app.lorsaza.calendar.core.MediaDeliveryItem(deviceId, assetId, version, status,
            if (status == "failed") "verification_failed" else "", now().toString(), devices.getValue(deviceId).configuration.name)
    }

    // ---- reminders: installations and their inbox (CalendarBackendRemindRoutes) ----

    /** An installation registered for reminders by [owner] (a user or display id); [actions] holds each delivery's status and, for a snooze, the delivery it comes back as. */
    data class ReminderInstallation(
        val householdId: String, val owner: String, val registration: ReminderRegistration, val version: Long,
        val actions: Map<String, Pair<String, ReminderDelivery?>>,
    )

    internal val reminderInstallations = linkedMapOf<Pair<String, String>, ReminderInstallation>()
    /** A delivery keeps its id for as long as its key is planned. */
    internal val reminderDeliveryIds = hashMapOf<String, String>()

    // ---- shared lists, meals and recipes ----

    /** Each applied collaboration batch: every record it touched with its version before (null: the batch created it). */
    internal val collaborationUndo = hashMapOf<String, List<Pair<String, CalendarRecord?>>>()
}
