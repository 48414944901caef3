/*
 * Passes "local" and null to the manager's saveEditingSettings, suspending until it returns.
 */
package app.lorsaza.calendar.core

private suspend fun saveLocalEditingSettings(manager: CalendarMediaManager) {
    manager.saveEditingSettings("local", null)
}
