/*
 * Serializable data describing one media download and whether fetching it requires authorization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaDownload(
    val url: String,
    val bytes: Long,
    val checksum: String,
    val mime: String,
    val authorizationRequired: Boolean
)
