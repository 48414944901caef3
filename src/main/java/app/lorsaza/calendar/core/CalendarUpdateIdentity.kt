/*
 * Data record with the same fields as the archive record, but with sdk in place of minimumSdk;
 * buildProfile defaults to null.
 */
package app.lorsaza.calendar.core

internal data class CalendarUpdateIdentity(
    val packageName: String,
    val versionCode: Long,
    val certificateSha256: Set<String>,
    val sdk: Int,
    val buildProfile: CalendarUpdateBuildProfile? = null,
)
