/*
 * Restores a household's pending reminder alarm, with a check that holds only while the model's
 * generation equals the captured epoch.
 */
package app.lorsaza.calendar.core

internal class CalendarModelRestoreCachedState(
    val application: android.app.Application,
    val householdId: String,
    val epoch: Long,
    val model: CalendarModel,
) {
    fun run() {
        CalendarReminders.restorePendingAlarm(application, householdId) { epoch == model.generation }
    }
}
