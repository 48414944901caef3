// Stand-in for the backend's endpoints of a paired display: PATCH display/preferences saves what the
// display changed of its own settings against the settings version it last saw, and refuses a stale
// one; display/records/{kind} and display/events/{id} change the household's records as a member's
// calls do, while the display's settings allow editing.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.DisplayPreferencesBody
import app.lorsaza.calendar.core.DisplayPreferencesResult
import app.lorsaza.calendar.core.EventChange
import app.lorsaza.calendar.core.EventDeleteBody
import app.lorsaza.calendar.core.EventEditBody
import app.lorsaza.calendar.core.RecordDeleted
import app.lorsaza.calendar.core.RecordMutation

internal fun CalendarBackendRoutes.displayRoutes(c: StandInCall): StandInReply? {
    c.on("PATCH", "display/preferences")?.let { return ok(DisplayPreferencesResult.serializer(), displayPreferences(device(c), body(c, DisplayPreferencesBody.serializer()))) }
    c.on("POST", "display/records/*")?.let { (kind) -> return ok(CalendarRecord.serializer(), saveRecord(c, device(c).householdId, kind, body(c, RecordMutation.serializer()))) }
    c.on("PATCH", "display/events/*")?.let { (id) -> return ok(EventChange.serializer(), editEvent(c, device(c).householdId, id, body(c, EventEditBody.serializer()))) }
    c.on("DELETE", "display/events/*")?.let { (id) -> return ok(RecordDeleted.serializer(), deleteEvent(c, device(c).householdId, id, body(c, EventDeleteBody.serializer()))) }
    return null
}

/** Who writes through call: a member's household role, or "display" for a display whose settings allow editing. */
internal fun CalendarBackendRoutes.writerRole(c: StandInCall, householdId: String): String? =
    if (c.segments.firstOrNull() == "display") device(c).takeIf { it.householdId == householdId && it.configuration.allowEditing == true }?.let { "display" }
    else s.role(householdId, user(c).id)

private fun CalendarBackendRoutes.displayPreferences(device: CalendarBackendState.Device, body: DisplayPreferencesBody): DisplayPreferencesResult {
    val current = s.devices.getValue(device.id)
    if (body.expectedVersion != current.settingsVersion) {
        throw StandInError(409, "settings_conflict", "These settings changed on another device. Review the latest values.")
    }
    val patch = body.configuration
    val was = current.configuration
    requireInput(patch.name?.isNotBlank() ?: true, "A display needs a name.")
    val configuration = was.copy(
        name = patch.name ?: was.name, brightness = patch.brightness ?: was.brightness, keepAwake = patch.keepAwake ?: was.keepAwake,
        sleepEnabled = patch.sleepEnabled ?: was.sleepEnabled, sleepStart = patch.sleepStart ?: was.sleepStart, sleepEnd = patch.sleepEnd ?: was.sleepEnd,
        locale = patch.locale ?: was.locale, textScale = patch.textScale ?: was.textScale, timeFormat = patch.timeFormat ?: was.timeFormat,
        room = patch.room ?: was.room, weekFromToday = patch.weekFromToday ?: was.weekFromToday, weekDays = patch.weekDays ?: was.weekDays,
        hideCompletedLists = patch.hideCompletedLists ?: was.hideCompletedLists, hideRedeemedRewards = patch.hideRedeemedRewards ?: was.hideRedeemedRewards,
        weekStart = patch.weekStart ?: was.weekStart, orientation = patch.orientation ?: was.orientation,
    )
    val saved = current.copy(configuration = configuration, settingsVersion = current.settingsVersion + 1)
    s.devices[saved.id] = saved
    s.devicesChanged(saved.householdId)
    return DisplayPreferencesResult(saved = true, settingsVersion = saved.settingsVersion)
}
