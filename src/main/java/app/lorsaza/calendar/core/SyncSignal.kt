/*
 * Holds a sync reply: change flag, revision number and server time text.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * With no defaults, decoding fails if any field is missing.
 */
@Serializable
data class SyncSignal(
    val changed: Boolean,
    val revision: Long,
    val serverTime: String
)
