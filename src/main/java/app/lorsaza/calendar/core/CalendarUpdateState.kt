/*
 * Snapshot of the updater's state: installed version, auto-check setting, found release, current
 * phase, download progress and an optional error message.
 */
package app.lorsaza.calendar.core

data class CalendarUpdateState(
    val installedVersion: String,
    val installedVersionCode: Long,
    val autoCheck: Boolean = true,
    val lastCheckedAt: Long? = null,
    val release: CalendarUpdateRelease? = null,
    val phase: CalendarUpdatePhase = CalendarUpdatePhase.IDLE,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val error: String? = null
)
