/*
 * Calls resumeRequestedInstall on the updater only when its current state phase is READY;
 * otherwise does nothing.
 */
package app.lorsaza.calendar.core

internal class CalendarAppUpdaterUpgradeInstallAction(
    private val updater: CalendarAppUpdater,
) {
    suspend operator fun invoke() {
        if (updater.state.value.phase == CalendarUpdatePhase.READY) {
            updater.resumeRequestedInstall()
        }
    }
}
