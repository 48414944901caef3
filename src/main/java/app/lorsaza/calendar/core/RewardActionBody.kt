/*
 * Serializable body holding a request id, expected revision, action string and optional note.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is an experimental serialization API, so this opt-in is required.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RewardActionBody(
    val requestId: String,
    val expectedRevision: Long,
    val action: String,
    // Omitted from the output when null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val note: String? = null,
)
