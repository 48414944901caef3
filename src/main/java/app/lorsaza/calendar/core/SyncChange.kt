/*
 * Serializable record of a change at a given revision; entityId is encoded even when null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class SyncChange(
    val revision: Long,
    val kind: String,
    @EncodeDefault
    val entityId: String? = null,
)
