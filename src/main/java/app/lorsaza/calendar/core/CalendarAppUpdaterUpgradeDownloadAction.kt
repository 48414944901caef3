/*
 * Binds an updater to a chosen release; invoking it suspends on download for it.
 */
package app.lorsaza.calendar.core

internal class CalendarAppUpdaterUpgradeDownloadAction(
    private val updater: CalendarAppUpdater,
    private val chosen: CalendarUpdateRelease,
) {
    suspend operator fun invoke() {
        updater.download(chosen)
    }
}
