/*
 * Data record pairing a profile string, an embedded flag and a set of hardware service
 * certificates.
 */
package app.lorsaza.calendar.core

internal data class CalendarUpdateBuildProfile(
    val profile: String,
    val embedded: Boolean,
    val hardwareServiceCertificates: Set<String>,
)
