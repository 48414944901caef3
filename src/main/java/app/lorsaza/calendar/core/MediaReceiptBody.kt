/*
 * Serializable receipt record for one media asset. Only checksum and playedAt have null defaults,
 * so they may be absent when decoding, while errorCode must be present.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaReceiptBody(
    val requestId: String,
    val assetId: String,
    val manifestVersion: Long,
    val status: String,
    val bytes: Long,
    val checksum: String? = null,
    val errorCode: String,
    val playedAt: String? = null,
)
