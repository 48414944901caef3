/*
 * Serializable request for a page of task history; both fields default to null, so decoding
 * accepts a body that omits either.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class TaskHistoryBody(
    // Null values are left out of the encoded body.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val beforeRevision: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val limit: Long? = null,
)
