/*
 * Describes one exported original media asset by id, filename, MIME type, byte count, checksum and
 * download path.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * kotlinx serialization encodes each property under its declared name.
 */
@Serializable
data class CalendarMediaOriginalExport(
    val assetId: String,
    val filename: String,
    val mime: String,
    val bytes: Long,
    val checksum: String,
    val downloadPath: String,
)
