package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Calendar sync watch request payload.
 *
 * The client sends the latest known [cursor] and an optional [waitSeconds] hint.
 * [waitSeconds] is left out of the encoded form when it is null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class WatchRequest(
    val cursor: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val waitSeconds: Long? = null,
)
