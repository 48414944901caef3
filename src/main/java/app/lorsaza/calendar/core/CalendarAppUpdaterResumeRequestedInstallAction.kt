/*
 * Binds an updater to one release; invoking it suspends on requireVerified for that release.
 */
package app.lorsaza.calendar.core

internal class CalendarAppUpdaterResumeRequestedInstallAction(
    private val updater: CalendarAppUpdater,
    private val release: CalendarUpdateRelease,
) {
    suspend operator fun invoke() {
        updater.requireVerified(release)
    }
}
