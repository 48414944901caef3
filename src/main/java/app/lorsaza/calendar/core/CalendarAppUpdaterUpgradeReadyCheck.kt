/*
 * Binds an updater to a chosen release; invoking it returns verified for that release.
 */
package app.lorsaza.calendar.core

internal class CalendarAppUpdaterUpgradeReadyCheck(
    private val updater: CalendarAppUpdater,
    private val chosen: CalendarUpdateRelease,
) {
    suspend operator fun invoke(): Boolean =
        updater.verified(chosen)
}
