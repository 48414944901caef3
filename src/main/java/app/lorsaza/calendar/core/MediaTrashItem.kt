/*
 * Serializable record of one trashed media entry, holding its size in bytes, kind, trash and
 * expiry times as strings, and revision.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaTrashItem(
    val id: String,
    val filename: String,
    val title: String,
    val kind: String,
    val bytes: Long,
    val trashedAt: String,
    val expiresAt: String,
    val revision: Long,
)
