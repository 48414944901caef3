/*
 * Data record holding an archive's package name, version code, certificate set, minimum SDK and an
 * optional build profile.
 */
package app.lorsaza.calendar.core

internal data class CalendarUpdateArchive(
    val packageName: String,
    val versionCode: Long,
    val certificateSha256: Set<String>,
    val minimumSdk: Int,
    val buildProfile: CalendarUpdateBuildProfile? = null,
)
