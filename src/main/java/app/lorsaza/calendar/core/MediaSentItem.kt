/*
 * Serializable record of one sent media item; every field is a string, and a missing deviceId
 * decodes as null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaSentItem(
    val requestId: String,
    val assetId: String,
    val filename: String,
    val deviceName: String,
    val sentAt: String,
    val status: String,
    val errorCode: String,
    val deviceId: String? = null,
)
