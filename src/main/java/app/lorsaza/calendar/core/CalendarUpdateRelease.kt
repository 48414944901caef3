/*
 * Holds one published update release as a serializable record: version identity, download URL,
 * expected byte size and SHA-256 digests.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CalendarUpdateRelease(
    val version: String,
    val versionCode: Long,
    val packageName: String,
    val kind: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val certificateSha256: String,
    val minimumSdk: Int
)
