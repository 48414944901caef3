// Stand-in for the calendar backend's family endpoints: the parent lock (challenge, verify with the family PIN, lock), members, the household's details, invitations and their acceptance, Photos members, the household's displays, its presentation and its weather place. Replies are computed from CalendarBackendState.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.AcceptInvitationBody
import app.lorsaza.calendar.core.AcceptedInvitation
import app.lorsaza.calendar.core.AddMemberBody
import app.lorsaza.calendar.core.CalendarPresentationPolicy
import app.lorsaza.calendar.core.CalendarUser
import app.lorsaza.calendar.core.DeviceUpdateBody
import app.lorsaza.calendar.core.EditHouseholdBody
import app.lorsaza.calendar.core.EditMemberBody
import app.lorsaza.calendar.core.ImportedPhotoInvitation
import app.lorsaza.calendar.core.InvitationResult
import app.lorsaza.calendar.core.InvitationSummary
import app.lorsaza.calendar.core.InviteBody
import app.lorsaza.calendar.core.LockedResult
import app.lorsaza.calendar.core.ManagedDevice
import app.lorsaza.calendar.core.ManagedDevices
import app.lorsaza.calendar.core.MemberProfile
import app.lorsaza.calendar.core.ParentChallenge
import app.lorsaza.calendar.core.ParentGrant
import app.lorsaza.calendar.core.ParentVerifyBody
import app.lorsaza.calendar.core.PendingPairing
import app.lorsaza.calendar.core.PhotoMemberCandidate
import app.lorsaza.calendar.core.PhotoMemberImportBody
import app.lorsaza.calendar.core.PhotoMemberImportResult
import app.lorsaza.calendar.core.PresentationBody
import app.lorsaza.calendar.core.PresentationState
import app.lorsaza.calendar.core.RevokedResult
import app.lorsaza.calendar.core.SkippedPhotoMember
import app.lorsaza.calendar.core.UpdatedResult
import app.lorsaza.calendar.core.WeatherPlace
import app.lorsaza.calendar.core.WeatherPlaceBody
import app.lorsaza.calendar.core.WeatherPlaces
import app.lorsaza.calendar.stubs.CalendarBackendState.Invitation
import java.time.Duration
import java.time.ZoneId
import kotlinx.serialization.builtins.ListSerializer

internal fun CalendarBackendRoutes.familyRoutes(c: StandInCall): StandInReply? {
    c.on("POST", "households/*/parent/challenge")?.let { (h) -> return ok(ParentChallenge.serializer(), challenge(c, h)) }
    c.on("POST", "households/*/parent/verify")?.let { (h) -> return ok(ParentGrant.serializer(), verifyParent(c, h, body(c, ParentVerifyBody.serializer()))) }
    c.on("POST", "me/parent/lock")?.let { return ok(LockedResult.serializer(), lock(c)) }
    c.on("PATCH", "households/*")?.let { (h) -> return ok(UpdatedResult.serializer(), editHousehold(c, h, body(c, EditHouseholdBody.serializer()))) }
    c.on("POST", "households/*/members")?.let { (h) -> return ok(MemberProfile.serializer(), addMember(c, h, body(c, AddMemberBody.serializer())), 201) }
    c.on("PATCH", "households/*/members/*")?.let { (h, m) -> return ok(MemberProfile.serializer(), editMember(c, h, m, body(c, EditMemberBody.serializer()))) }
    c.on("DELETE", "households/*/members/*")?.let { (h, m) -> return ok(RevokedResult.serializer(), removeMember(c, h, m)) }
    c.on("GET", "households/*/invitations")?.let { (h) -> manager(c, h); return ok(ListSerializer(InvitationSummary.serializer()), s.invitations(h).map(::summary)) }
    c.on("POST", "households/*/invitations")?.let { (h) -> return ok(InvitationResult.serializer(), invite(c, h, body(c, InviteBody.serializer())), 201) }
    c.on("DELETE", "households/*/invitations/*")?.let { (h, i) -> return ok(RevokedResult.serializer(), revokeInvitation(c, h, i)) }
    c.on("POST", "invitations/accept")?.let { return ok(AcceptedInvitation.serializer(), accept(c, body(c, AcceptInvitationBody.serializer()).token)) }
    c.on("GET", "households/*/photo-members")?.let { (h) -> return ok(ListSerializer(PhotoMemberCandidate.serializer()), photoCandidates(manager(c, h), h)) }
    c.on("POST", "households/*/photo-members")?.let { (h) -> return ok(PhotoMemberImportResult.serializer(), importPhotoMembers(c, h, body(c, PhotoMemberImportBody.serializer()))) }
    c.on("GET", "households/*/devices")?.let { (h) -> member(c, h); return ok(ManagedDevices.serializer(), devices(h)) }
    c.on("PATCH", "households/*/devices/*")?.let { (h, d) -> return ok(ManagedDevice.serializer(), updateDevice(c, h, d, body(c, DeviceUpdateBody.serializer()))) }
    c.on("DELETE", "households/*/devices/*")?.let { (h, d) -> return ok(RevokedResult.serializer(), removeDevice(c, h, d)) }
    c.on("GET", "households/*/presentation")?.let { (h) -> member(c, h); return ok(PresentationState.serializer(), presentation(h)) }
    c.on("PUT", "households/*/presentation")?.let { (h) -> return ok(PresentationState.serializer(), savePresentation(c, h, body(c, PresentationBody.serializer()))) }
    c.on("GET", "households/*/weather/places")?.let { (h) -> member(c, h); return ok(WeatherPlaces.serializer(), places(c.query["search"].orEmpty())) }
    c.on("PUT", "households/*/weather/place")?.let { (h) -> return ok(UpdatedResult.serializer(), setPlace(c, h, body(c, WeatherPlaceBody.serializer()))) }
    return null
}

private val MANAGED_ROLES = listOf("admin", "adult", "viewer")

/** The caller and their role in the household. */
private fun CalendarBackendRoutes.member(c: StandInCall, householdId: String): Pair<CalendarUser, String> {
    val user = user(c)
    if (s.households[householdId] == null) throw StandInError(404, "not_found", "This household does not exist.")
    val role = s.role(householdId, user.id) ?: throw StandInError(403, "forbidden", "You are not a member of this household.")
    return user to role
}

/** An owner or admin holding a live parent grant for the household. */
private fun CalendarBackendRoutes.manager(c: StandInCall, householdId: String): Pair<CalendarUser, String> {
    val (user, role) = member(c, householdId)
    if (role !in listOf("owner", "admin")) throw StandInError(403, "forbidden", "Only an owner or admin can manage the family.")
    val grant = c.parentGrant?.let { s.parentGrants[it] }
    if (grant == null || grant.householdId != householdId || grant.userId != user.id || !s.now().isBefore(grant.expiresAt)) {
        throw StandInError(403, "parent_required", "Unlock parent protection in Family.")
    }
    return user to role
}

private fun requireFound(condition: Boolean, message: String) { if (!condition) throw StandInError(404, "not_found", message) }

private fun conflict(message: String) = StandInError(409, "conflict", message)

// ---- parent lock ----

private fun CalendarBackendRoutes.challenge(c: StandInCall, householdId: String): ParentChallenge {
    val (user, role) = member(c, householdId)
    if (role !in listOf("owner", "admin")) throw StandInError(403, "forbidden", "Only an owner or admin can unlock family controls.")
    if (s.parentPins[householdId] == null) throw StandInError(409, "parent_not_created", "This family has no PIN yet.")
    val entry = CalendarBackendState.ParentChallengeEntry(s.newId("challenge"), householdId, user.id, s.now().plus(Duration.ofMinutes(5)))
    s.parentChallenges[entry.id] = entry
    return ParentChallenge(entry.id, entry.expiresAt.toString(), destination = "pin")
}

/** A challenge answers once, right or wrong. */
private fun CalendarBackendRoutes.verifyParent(c: StandInCall, householdId: String, body: ParentVerifyBody): ParentGrant {
    val user = user(c)
    val challenge = s.parentChallenges.remove(body.id)
    if (challenge == null || challenge.householdId != householdId || challenge.userId != user.id || !s.now().isBefore(challenge.expiresAt)) {
        throw StandInError(400, "invalid_challenge", "This unlock has expired. Try again.")
    }
    if (s.parentPins[householdId] != body.code.trim()) throw StandInError(403, "invalid_pin", "That family PIN is not right.")
    val grant = CalendarBackendState.ParentGrantEntry(s.newToken(), householdId, user.id, s.now().plus(s.parentGrantTtl))
    s.parentGrants[grant.token] = grant
    return ParentGrant(grant.token, grant.expiresAt.toString())
}

private fun CalendarBackendRoutes.lock(c: StandInCall): LockedResult {
    val user = user(c)
    s.parentGrants.values.removeAll { it.userId == user.id }
    return LockedResult(locked = true)
}

// ---- household and members ----

private fun CalendarBackendRoutes.editHousehold(c: StandInCall, householdId: String, body: EditHouseholdBody): UpdatedResult {
    manager(c, householdId)
    val input = body.settings
    val entry = s.household(householdId)
    if (input.expectedVersion != entry.settingsVersion) throw conflict("This household changed elsewhere.")
    requireInput(input.name.isNotBlank(), "Enter a household name.")
    requireInput(runCatching { ZoneId.of(input.timeZone) }.isSuccess, "Unknown time zone.")
    s.households[householdId] = entry.copy(name = input.name.trim(), timeZone = input.timeZone, locale = input.locale ?: entry.locale,
        settingsVersion = entry.settingsVersion + 1)
    s.householdChanged(householdId)
    return UpdatedResult(updated = true)
}

private fun CalendarBackendRoutes.addMember(c: StandInCall, householdId: String, body: AddMemberBody): MemberProfile {
    manager(c, householdId)
    val input = body.member
    requireInput(input.name.isNotBlank(), "Enter a name.")
    val color = input.color ?: "#657187"
    requireInput(Regex("#[0-9a-fA-F]{6}").matches(color), "A colour is #RRGGBB.")
    val child = input.child == true
    val member = MemberProfile(s.newId("member"), householdId, null, input.name.trim(), color, child, if (child) "viewer" else "adult", version = 1)
    s.members[member.id] = member
    s.membersChanged(householdId)
    return member
}

private fun CalendarBackendRoutes.target(householdId: String, memberId: String): MemberProfile =
    s.members[memberId]?.takeIf { it.householdId == householdId && it.revokedAt == null } ?: throw StandInError(404, "not_found", "This member is gone.")

/** An admin manages only adults and viewers; nobody changes the owner's role. */
private fun CalendarBackendRoutes.editMember(c: StandInCall, householdId: String, memberId: String, body: EditMemberBody): MemberProfile {
    val (_, role) = manager(c, householdId)
    val member = target(householdId, memberId)
    val input = body.member
    if (role != "owner" && member.role in listOf("owner", "admin")) throw StandInError(403, "forbidden", "Only the owner can edit this member.")
    if (input.expectedVersion != member.version) throw conflict("This member changed elsewhere.")
    requireInput(input.name.isNotBlank(), "Enter a name.")
    val color = input.color ?: member.color
    requireInput(Regex("#[0-9a-fA-F]{6}").matches(color), "A colour is #RRGGBB.")
    val newRole = if (member.role == "owner" || member.userId == null) member.role else input.role
    requireInput(newRole == member.role || newRole in MANAGED_ROLES, "Unknown role.")
    if (newRole == "admin" && member.role != "admin" && role != "owner") throw StandInError(403, "forbidden", "Only the owner makes admins.")
    val updated = member.copy(name = input.name.trim(), color = color, child = if (member.userId == null) input.child ?: member.child else false,
        role = newRole, version = member.version + 1)
    s.members[memberId] = updated
    s.membersChanged(householdId)
    return updated
}

private fun CalendarBackendRoutes.removeMember(c: StandInCall, householdId: String, memberId: String): RevokedResult {
    val (_, role) = manager(c, householdId)
    val member = target(householdId, memberId)
    if (member.role == "owner") throw StandInError(403, "forbidden", "The owner can't be removed.")
    if (member.role == "admin" && role != "owner") throw StandInError(403, "forbidden", "Only the owner removes admins.")
    s.members.remove(memberId)
    s.membersChanged(householdId)
    return RevokedResult(revoked = true)
}

// ---- invitations ----

private fun summary(it: Invitation) = InvitationSummary(it.id, it.role, it.email, it.expiresAt.toString(), it.acceptedBy,
    it.revokedAt?.toString(), it.createdAt.toString(), it.createdBy)

private fun CalendarBackendRoutes.newInvitation(householdId: String, userId: String, role: String, email: String?): Invitation {
    val now = s.now()
    return Invitation(s.newId("invitation"), householdId, role, email?.trim()?.lowercase(), s.newToken(), now.plus(Duration.ofDays(7)), now, userId)
        .also { s.invitations[it.id] = it }
}

private fun link(invitation: Invitation) = "${app.lorsaza.calendar.core.BuildConfig.API_BASE_URL}/calendar/app?invite=${invitation.token}"

private fun CalendarBackendRoutes.invite(c: StandInCall, householdId: String, body: InviteBody): InvitationResult {
    val (user, role) = manager(c, householdId)
    requireInput(body.role in MANAGED_ROLES, "Unknown role.")
    if (body.role == "admin" && role != "owner") throw StandInError(403, "forbidden", "Only the owner invites admins.")
    body.email?.let { requireInput(Regex("^[^@\\s]+@[^@\\s]+$").matches(it.trim()), "Enter a valid email address.") }
    val invitation = newInvitation(householdId, user.id, body.role, body.email)
    return InvitationResult(invitation.token, invitation.expiresAt.toString(), link(invitation))
}

private fun CalendarBackendRoutes.revokeInvitation(c: StandInCall, householdId: String, invitationId: String): RevokedResult {
    val (_, role) = manager(c, householdId)
    val invitation = s.invitations[invitationId]?.takeIf { it.householdId == householdId } ?: throw StandInError(404, "not_found", "This invitation is gone.")
    if (invitation.role == "admin" && role != "owner") throw StandInError(403, "forbidden", "Only the owner revokes admin invitations.")
    if (invitation.acceptedBy != null) throw conflict("This invitation was already accepted.")
    s.invitations[invitationId] = invitation.copy(revokedAt = invitation.revokedAt ?: s.now())
    return RevokedResult(revoked = true)
}

/** The signed-in user joins with the invitation's role; a member already in the household just gets it back. */
private fun CalendarBackendRoutes.accept(c: StandInCall, token: String): AcceptedInvitation {
    val user = user(c)
    val invitation = s.invitations.values.firstOrNull { it.token == token } ?: throw StandInError(404, "not_found", "This invitation link is not valid.")
    val householdId = invitation.householdId
    if (s.households[householdId] == null || invitation.revokedAt != null || !s.now().isBefore(invitation.expiresAt)) {
        throw StandInError(410, "invitation_expired", "This invitation has expired or was revoked.")
    }
    if (invitation.acceptedBy != null && invitation.acceptedBy != user.id) throw conflict("This invitation was already used.")
    if (invitation.email != null && invitation.email != user.email) throw StandInError(403, "forbidden", "This invitation is for another email address.")
    if (s.role(householdId, user.id) == null) {
        val name = user.email.substringBefore('@').replaceFirstChar { it.uppercase() }
        val member = MemberProfile(s.newId("member"), householdId, user.id, name, "#249B6D", child = false, role = invitation.role, version = 1)
        s.members[member.id] = member
        s.membersChanged(householdId)
    }
    s.invitations[invitation.id] = invitation.copy(acceptedBy = user.id)
    return AcceptedInvitation(householdId)
}

// ---- Photos members ----

/** Members of the caller's own Photos household whose email is not yet in this household. */
private fun CalendarBackendRoutes.photoCandidates(caller: Pair<CalendarUser, String>, householdId: String): List<PhotoMemberCandidate> {
    val joined = s.members.values.filter { it.householdId == householdId }.mapNotNull { m -> m.userId?.let { s.users[it]?.email } }
    return s.photoMembers[caller.first.id].orEmpty().filter { it.email.lowercase() !in joined }
}

private fun CalendarBackendRoutes.importPhotoMembers(c: StandInCall, householdId: String, body: PhotoMemberImportBody): PhotoMemberImportResult {
    val caller = manager(c, householdId)
    requireInput(body.memberIds.size in 1..20, "Choose 1 to 20 members.")
    requireInput(body.role in listOf("adult", "viewer"), "Photos members join as adults or viewers.")
    val own = s.photoMembers[caller.first.id].orEmpty()
    val eligible = photoCandidates(caller, householdId)
    val invitations = mutableListOf<ImportedPhotoInvitation>()
    val skipped = mutableListOf<SkippedPhotoMember>()
    body.memberIds.distinct().forEach { id ->
        val candidate = own.firstOrNull { it.id == id }
        when {
            candidate == null -> skipped += SkippedPhotoMember(id, "not_in_photos")
            candidate !in eligible -> skipped += SkippedPhotoMember(candidate.email, "already_member")
            else -> newInvitation(householdId, caller.first.id, body.role, candidate.email).let {
                invitations += ImportedPhotoInvitation(candidate.email, it.token, it.expiresAt.toString(), link(it))
            }
        }
    }
    return PhotoMemberImportResult(invitations, skipped)
}

// ---- displays ----

private fun CalendarBackendRoutes.devices(householdId: String): ManagedDevices {
    val now = s.now()
    val pending = s.pairings.values.filter { it.householdId == householdId && it.deviceId == null && now.isBefore(it.expiresAt) }
        .map { PendingPairing(it.id, it.name, it.expiresAt.toString()) }
    return ManagedDevices(s.devices(householdId).map(s::managedDevice), pending)
}

private fun CalendarBackendRoutes.householdDevice(householdId: String, deviceId: String) =
    s.devices[deviceId]?.takeIf { it.householdId == householdId } ?: throw StandInError(404, "not_found", "This display is gone.")

/** Only the fields the patch carries change; the display picks them up with its next sync. */
private fun CalendarBackendRoutes.updateDevice(c: StandInCall, householdId: String, deviceId: String, body: DeviceUpdateBody): ManagedDevice {
    manager(c, householdId)
    val device = householdDevice(householdId, deviceId)
    if (body.expectedVersion != device.settingsVersion) throw conflict("This display's settings changed elsewhere.")
    val p = body.configuration
    p.name?.let { requireInput(it.isNotBlank(), "Name the display.") }
    val old = device.configuration
    val configuration = old.copy(name = p.name?.trim() ?: old.name, brightness = p.brightness ?: old.brightness, keepAwake = p.keepAwake ?: old.keepAwake,
        sleepEnabled = p.sleepEnabled ?: old.sleepEnabled, sleepStart = p.sleepStart ?: old.sleepStart, sleepEnd = p.sleepEnd ?: old.sleepEnd,
        locale = p.locale ?: old.locale, textScale = p.textScale ?: old.textScale, timeFormat = p.timeFormat ?: old.timeFormat,
        allowEditing = p.allowEditing ?: old.allowEditing, weekStart = p.weekStart ?: old.weekStart,
        temperatureUnit = p.temperatureUnit ?: old.temperatureUnit, distanceUnit = p.distanceUnit ?: old.distanceUnit, widgets = p.widgets ?: old.widgets)
    val updated = device.copy(configuration = configuration, settingsVersion = device.settingsVersion + 1)
    s.devices[deviceId] = updated
    s.devicesChanged(householdId)
    return s.managedDevice(updated)
}

/** The display's token stops working; its next call is refused and it unpairs. */
private fun CalendarBackendRoutes.removeDevice(c: StandInCall, householdId: String, deviceId: String): RevokedResult {
    manager(c, householdId)
    householdDevice(householdId, deviceId)
    s.devices.remove(deviceId)
    s.devicesChanged(householdId)
    return RevokedResult(revoked = true)
}

// ---- presentation and weather place ----

private fun CalendarBackendRoutes.presentation(householdId: String) =
    s.presentations[householdId] ?: PresentationState(0, CalendarPresentationPolicy.defaults)

private fun CalendarBackendRoutes.savePresentation(c: StandInCall, householdId: String, body: PresentationBody): PresentationState {
    manager(c, householdId)
    val current = presentation(householdId)
    if (body.expectedVersion != current.version) throw conflict("The presentation changed elsewhere.")
    val v = body.values
    requireInput(v.weekStart in listOf("auto", "monday", "sunday", "saturday"), "Unknown week start.")
    requireInput(v.timeFormat in listOf("auto", "12h", "24h"), "Unknown time format.")
    requireInput(v.temperatureUnit in listOf("celsius", "fahrenheit"), "Unknown temperature unit.")
    requireInput(v.distanceUnit in listOf("metric", "imperial"), "Unknown distance unit.")
    val saved = PresentationState(current.version + 1, v)
    s.presentations[householdId] = saved
    s.householdChanged(householdId)
    return saved
}

/** Places are the cities of the time zone database whose name starts with the search. */
private fun places(search: String): WeatherPlaces {
    val term = search.trim()
    if (term.length < 2) return WeatherPlaces(emptyList())
    return WeatherPlaces(ZoneId.getAvailableZoneIds().filter { it.count { ch -> ch == '/' } == 1 }.sorted()
        .map { WeatherPlace(it.substringAfter('/').replace('_', ' '), it.substringBefore('/')) }
        .filter { it.name.startsWith(term, ignoreCase = true) }.take(10))
}

private fun CalendarBackendRoutes.setPlace(c: StandInCall, householdId: String, body: WeatherPlaceBody): UpdatedResult {
    manager(c, householdId)
    val entry = s.household(householdId)
    if (body.expectedVersion != entry.settingsVersion) throw conflict("This household changed elsewhere.")
    if (body.place == null) s.weatherPlaces.remove(householdId) else s.weatherPlaces[householdId] = body.place!!
    s.households[householdId] = entry.copy(settingsVersion = entry.settingsVersion + 1)
    s.householdChanged(householdId)
    return UpdatedResult(updated = true)
}
