// Stand-in for the backend's endpoints of a paired display's own settings: PATCH display/preferences
// saves what the display changed against the settings version it last saw, and refuses a stale one.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.DisplayPreferencesBody
import app.lorsaza.calendar.core.DisplayPreferencesResult

internal fun CalendarBackendRoutes.displayRoutes(c: StandInCall): StandInReply? {
    c.on("PATCH", "display/preferences")?.let { return ok(DisplayPreferencesResult.serializer(), displayPreferences(device(c), body(c, DisplayPreferencesBody.serializer()))) }
    return null
}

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
