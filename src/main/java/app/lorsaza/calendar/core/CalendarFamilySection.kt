/*
 * Renders the household-management screen of the calendar: the family PIN lock, per-member
 * editing, managed-profile creation, household details, invitations, importing members from
 * Photos, and joining or creating a household. Every action goes to CalendarModel, and every
 * control reads CalendarState for the busy and offline flags and the current snapshot. Local
 * drafts live in remembered state keyed by household or member id, so they reset when those ids
 * change. Most management controls are enabled only while model.parentUnlocked is true and the
 * viewer's household role is owner or admin. Compact mode keeps only the PIN and invitation cards.
 */
package app.lorsaza.calendar.core

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * Preset member colors as hex and label pairs. The picker compares them case-insensitively, and
 * any value not listed here is shown as "Custom".
 */
private val memberColors = listOf("#9362C7" to "Purple", "#265BFF" to "Blue", "#249B6D" to "Green", "#FF8A3D" to "Orange", "#D65C81" to "Pink", "#D1A52B" to "Yellow", "#657187" to "Gray")

/**
 * When compact is true, the member list, profile creation, household details, Photos import, join
 * and create cards are all skipped.
 */
@Composable fun CalendarFamilySection(model: CalendarModel, state: CalendarState, compact: Boolean = false) {
    val context = LocalContext.current
    // A missing snapshot renders nothing. canManage is true only for the owner and admin roles;
    // other roles see members, join and create only.
    val snapshot = state.snapshot ?: return; val manager = LocalFocusManager.current; val role = snapshot.household.role; val canManage = role in listOf("owner", "admin"); val unlocked = model.parentUnlocked
    // All drafts are remembered against the household id, so switching household resets them.
    // childAdult starts true, so the adult-profile button is the one enabled by default.
    var code by remember(snapshot.household.id) { mutableStateOf("") }; var childName by remember(snapshot.household.id) { mutableStateOf("") }; var childColor by remember(snapshot.household.id) { mutableStateOf("#9362C7") }; var childAdult by remember(snapshot.household.id) { mutableStateOf(true) }; var inviteEmail by remember(snapshot.household.id) { mutableStateOf("") }; var inviteRole by remember(snapshot.household.id) { mutableStateOf("adult") }; var inviteLink by remember(snapshot.household.id) { mutableStateOf("") }; var joinCode by remember(snapshot.household.id) { mutableStateOf("") }; var familyName by remember(snapshot.household.id) { mutableStateOf("") }
    // Locking hides the last invitation link; unlocking clears the entered PIN and refreshes invitations.
    LaunchedEffect(unlocked) { if (!unlocked) inviteLink = "" else { code = ""; model.loadInvitations() } }
    // In compact mode this explanatory text is not shown.
    if (!compact) Text(calendarText("Calendar permissions are independent of Photos. Managed child and adult profiles do not have login access."))
    // The PIN card appears only for managers. It toggles between a lock button and a PIN field
    // with an Unlock button that needs a non-blank PIN.
    if (canManage) FamilyCard { Text(calendarText("Family PIN"), style = MaterialTheme.typography.titleLarge)
        if (unlocked) OutlinedButton(onClick = { model.lockParent() }, enabled = !state.busy) { Text(calendarText("Lock family controls")) }
        else { CalendarTextField(code, { code = it }, calendarText("Family PIN")); Button(onClick = { manager.clearFocus(); model.unlockParent(code) }, enabled = !state.busy && code.isNotBlank()) { Text(calendarText("Unlock")) } } }
    // Everything in this block is hidden in compact mode.
    if (!compact) {
        // key(person.id) ties each member's drafts to that member even if list order changes.
        // edited keeps the member as it was when drafting began. A newer person.version shows the
        // conflict notice, and Reload overwrites the drafts. The owner can edit anyone, while an
        // admin can edit only non-owner, non-admin members, so an admin viewing another admin gets
        // editable false. A color such as "#9362c7" matches Purple despite the case.
        snapshot.members.forEach { person -> key(person.id) { var edited by remember { mutableStateOf(person) }; var expanded by remember { mutableStateOf(false) }; var draftName by remember { mutableStateOf(person.name) }; var draftColor by remember { mutableStateOf(person.color) }; var draftChild by remember { mutableStateOf(person.child) }; var draftRole by remember { mutableStateOf(person.role) }; val editable = canManage && unlocked && !state.busy && (role == "owner" || person.role !in listOf("owner", "admin")); FamilyCard { Text(person.name, style = MaterialTheme.typography.titleLarge); Text(if (person.child) calendarText("Child profile") else if (person.userId == null) calendarText("Managed adult profile") else calendarDomainText("memberRole", person.role)); val colorName = memberColors.firstOrNull { it.first.equals(person.color, true) }?.second ?: "Custom"; Text(calendarText("Member color · {0}", listOf(calendarText(colorName)))); if (editable) OutlinedButton(onClick = { expanded = !expanded }) { Text(calendarText("Edit")) }; if (expanded) { if (person.version != edited.version) { Text(calendarText("This member changed elsewhere. Your draft is retained.")); TextButton(onClick = { edited = person; draftName = person.name; draftColor = person.color; draftChild = person.child; draftRole = person.role }) { Text(calendarText("Reload member")) } }
            CalendarTextField(draftName, { draftName = it }, calendarText("Member name"), enabled = editable)
            MemberColorPicker(draftColor, { draftColor = it }, editable)
            // Profiles without a userId get the child checkbox. Login members get role chips,
            // except the owner, whose role is not editable here.
            if (person.userId == null) Row(verticalAlignment = Alignment.Top) { Checkbox(draftChild, { draftChild = it }, enabled = editable); Text(calendarText("Child profile")) } else if (person.role != "owner") FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { memberRoleChips(snapshot.household, editable, draftRole) { draftRole = it } }
            // edited, not person, is passed, so the model receives the version the draft was based
            // on. The child flag is forced false for login members. "#265BFF" passes the color
            // pattern; "#265BF" or "265BFF" does not.
            Button(onClick = { model.editMember(edited, draftName, draftColor, if (person.userId == null) draftChild else false, draftRole) }, enabled = editable && draftName.isNotBlank() && draftColor.matches(Regex("#[0-9a-fA-F]{6}"))) { Text(calendarText("Save changes")) }
            // The owner never gets a remove button.
            if (person.role != "owner") OutlinedButton(onClick = { model.removeMember(person) }, enabled = editable) { Text(calendarText("Remove member")) } } } } }
        if (canManage) {
            // The managed-profile card is shown only to managers.
            FamilyCard { Text(calendarText("Add managed profile"), style = MaterialTheme.typography.titleLarge); Text(calendarText("Use child profiles for daily schedules and allowance ledgers. Use an adult profile without an email only when this adult will not access Calendar; add an email later for an invitation."))
                CalendarTextField(childName, { childName = it }, calendarText("New member name")); MemberColorPicker(childColor, { childColor = it }, unlocked)
                // The checkbox decides which of the two add buttons below can be enabled; exactly
                // one of them can be.
                Row(verticalAlignment = Alignment.Top) { Checkbox(childAdult, { childAdult = it }, enabled = unlocked); Text(calendarText("Adult without Calendar login")) }
                Button(onClick = { model.createAdult(childName, childColor) }, enabled = unlocked && !state.busy && childAdult && childName.isNotBlank()) { Text(calendarText("Add adult profile")) }
                // Only child creation passes a callback, and it clears the typed name.
                Button(onClick = { model.createChild(childName, childColor) { childName = "" } }, enabled = unlocked && !state.busy && !childAdult && childName.isNotBlank()) { Text(calendarText("Add child profile")) } }
            // Because the inner remembers are unkeyed inside key(household.id), household holds
            // the snapshot seen when this household first composed, and is replaced by a later
            // snapshot once it matches the drafts. Its version is what the save sends.
            key(snapshot.household.id) { var household by remember { mutableStateOf(snapshot.household) }; var name by remember { mutableStateOf(snapshot.household.name) }; var timeZone by remember { mutableStateOf(snapshot.household.timeZone) }; var locale by remember { mutableStateOf(snapshot.household.locale) }; LaunchedEffect(snapshot.household) { if (snapshot.household.name == name && snapshot.household.timeZone == timeZone && snapshot.household.locale == locale) household = snapshot.household }; FamilyCard { Text(calendarText("Household details"), style = MaterialTheme.typography.titleMedium)
                CalendarTextField(name, { name = it }, calendarText("Household name"), enabled = unlocked && role in listOf("owner", "admin") && !state.busy)
                CalendarTextField(timeZone, { timeZone = it }, calendarText("Time zone"), enabled = unlocked && role in listOf("owner", "admin") && !state.busy)
                // Picking a locale also switches the time zone to that locale's zone, but only
                // while the field still equals the saved household zone. If the user typed a
                // different zone, it is kept.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { supportedLocales().forEach { loc -> FilterChip(locale == loc.value, { locale = loc.value; if (timeZone == household.timeZone) timeZone = loc.timeZone }, { Text(calendarText(loc.label) + " · " + calendarText(loc.timeZoneLabel)) }, enabled = unlocked && role in listOf("owner", "admin") && !state.busy) } }
                // Saving requires a zone that java.time.ZoneId.of accepts. "Europe/Paris" passes,
                // while "Paris" throws and keeps the button disabled.
                Button(onClick = { model.editHousehold(household.settingsVersion, name, timeZone, locale) }, enabled = unlocked && role in listOf("owner", "admin") && !state.busy && name.isNotBlank() && timeZone.isNotBlank() && runCatching { java.time.ZoneId.of(timeZone) }.isSuccess) { Text(calendarText("Save household")) } } }
            // The Photos import card receives the unlock flag so it can clear its selection on
            // lock changes.
            CalendarPhotoMemberSection(model, state, unlocked) }
    }
    // The invitations card stays visible in compact mode for managers.
    if (canManage) FamilyCard { Text(calendarText("Invitations"), style = MaterialTheme.typography.titleLarge)
        Text(calendarText("Share the link with the invited adult. Selecting an email restricts acceptance to that account. Invitations expire after 7 days."))
        // The email is optional; the role chips come from the household.
        CalendarTextField(inviteEmail, { inviteEmail = it }, calendarText("Invited email (optional)"), keyboardOptions = CalendarFieldKeyboard.email); FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { invitationRoleChips(snapshot.household, inviteRole) { inviteRole = it } }
        // Creating needs the unlocked state and a connection. The returned link is stored so it
        // can be shown and shared below.
        Button(onClick = { manager.clearFocus(); model.invite(inviteEmail, inviteRole) { inviteLink = it } }, enabled = unlocked && !state.busy && !state.offline) { Text(calendarText("Create invitation")) }
        // The link is shared as plain text through the system chooser.
        if (unlocked && inviteLink.isNotEmpty()) { Text(inviteLink); OutlinedButton(onClick = { val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, inviteLink); context.startActivity(Intent.createChooser(intent, calendarText("Share link"))) }) { Text(calendarText("Share link")) } }
        // Status precedence is revoked, then accepted, then expired, then pending. A revoked
        // invitation reads "revoked" even if it was also accepted. expiresAt must be an ISO-8601
        // instant for Instant.parse, and it counts as expired once it is at or before the current
        // time. Expired invitations still show a revoke button. Admin invitations can be revoked
        // only by the owner.
        if (unlocked) model.invitations.forEach { invitation -> val status = when { invitation.revokedAt != null -> "revoked"; invitation.acceptedBy != null -> "accepted"; Instant.parse(invitation.expiresAt).toEpochMilli() <= System.currentTimeMillis() -> "expired"; else -> "pending" }; Text((invitation.email ?: calendarText("Share link")) + " · " + calendarDomainText("memberRole", invitation.role) + " · " + calendarDomainText("invitationStatus", status)); Text(calendarText("Expires {0}", listOf(CalendarPresentationPolicy.instant(invitation.expiresAt, snapshot.household.timeZone, LocalCalendarPresentation.current)))); if (invitation.revokedAt == null && invitation.acceptedBy == null) OutlinedButton(onClick = { model.revokeInvitation(invitation.id) }, enabled = unlocked && !state.busy && (invitation.role != "admin" || snapshot.household.role == "owner")) { Text(calendarText("Revoke invitation")) } } }
    // Compact mode ends here, before the join and create cards.
    if (compact) return
    // Joining needs neither a manager role nor the unlocked state; it accepts either a pasted link
    // or a bare token.
    FamilyCard { CalendarTextField(joinCode, { joinCode = it }, calendarText("Invitation link or token"), keyboardOptions = CalendarFieldKeyboard.link); OutlinedButton(onClick = { model.join(joinCode) }, enabled = !state.busy && joinCode.isNotBlank()) { Text(calendarText("Join household")) } }
    // Family controls are locked before the new household is requested, so the PIN is not carried
    // into it.
    FamilyCard { CalendarTextField(familyName, { familyName = it }, calendarText("New family name")); OutlinedButton(onClick = { model.lockParent(); model.createFamily(familyName) }, enabled = !state.busy && familyName.isNotBlank()) { Text(calendarText("Create household")) } }
}
/**
 * A full-width card whose column spaces its children 10dp apart inside 16dp of padding; every
 * section here uses it.
 */
@Composable private fun FamilyCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Card(modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content) }
// A color outside the presets shows up as an extra selected chip.
@Composable fun MemberColorPicker(value: String, onValueChange: (String) -> Unit, enabled: Boolean) { Text(calendarText("Member color")); Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { memberColors.forEach { (color, label) -> FilterChip(value.equals(color, true), { onValueChange(color) }, { Text(calendarText(label)) }, leadingIcon = { Box(Modifier.size(14.dp).background(Color(android.graphics.Color.parseColor(color)), CircleShape)) }, enabled = enabled) }; if (memberColors.none { it.first.equals(value, true) }) FilterChip(selected = true, onClick = {}, label = {}, enabled = enabled) } }
/**
 * Lets an unlocked manager pick members of their own Photos household, create a Calendar
 * invitation for each, and review the generated links and skipped entries.
 */
@Composable private fun CalendarPhotoMemberSection(model: CalendarModel, state: CalendarState, unlocked: Boolean) {
    // The selection resets with the household id. The chosen role is not keyed, so it survives a
    // household switch.
    val household = state.snapshot?.household; var selected by remember(household?.id) { mutableStateOf(emptySet<String>()) }; var role by remember { mutableStateOf("adult") }
    // Both locking and unlocking empty the selection.
    LaunchedEffect(unlocked) { selected = emptySet() }
    FamilyCard(Modifier.testTag("calendar.photoImport")) { Text(calendarText("Choose members from Photos"), style = MaterialTheme.typography.titleLarge); Text(calendarText("Select accounts from the Photos household you own. Each adult accepts a separate Calendar invitation. Photos permissions and content stay separate."))
        // Loading again clears the selection first, so ids from an earlier load are not kept.
        OutlinedButton(onClick = { selected = emptySet(); model.loadPhotoMembers() }, enabled = unlocked && !state.busy) { Text(calendarText("Load Photos members")) }
        // A null candidate list shows nothing; an empty list shows the fallback hint.
        if (unlocked) model.photoCandidates?.let { candidates -> if (candidates.isEmpty()) Text(calendarText("No eligible members in your own Photos household. You can invite adults by email instead.")) else {
            // Checking adds the candidate id to the set and unchecking removes it; the test tag
            // includes the id.
            candidates.forEach { candidate -> Row(verticalAlignment = Alignment.Top) { Checkbox(candidate.id in selected, { selected = if (it) selected + candidate.id else selected - candidate.id }, modifier = Modifier.testTag("calendar.photoMember." + candidate.id), enabled = !state.busy); Column { Text(candidate.name); Text(candidate.email) } } }
            // The import is enabled for 1 to 20 selected members. The selection is cleared right
            // after the request is made, with all members getting the one chosen role.
            FlowRow { photoRoleChips(role) { role = it } }; Button(onClick = { model.importPhotoMembers(selected.toList(), role); selected = emptySet() }, enabled = !state.busy && selected.isNotEmpty() && selected.size <= 20) { Text(calendarText("Create Calendar invitations")) } } }
        // Results list each invitation's email with its URL, followed by each skipped email with
        // its translated reason.
        if (unlocked) model.photoInvitations?.let { result -> result.invitations.forEach { invitation -> Text(invitation.email + ": " + invitation.url) }; result.skipped.forEach { skipped -> Text(skipped.email + " · " + calendarDomainText("photoImportSkip", skipped.reason)) } }
    }
}
