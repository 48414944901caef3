/*
 * Serializable payload that pairs a request id and a role with an optional email.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * requestId and role have no defaults, so decoding fails if either is absent.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InviteBody(
    val requestId: String,
    val role: String,
    // Left out of the encoded output when null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val email: String? = null,
)
