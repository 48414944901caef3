/*
 * Serializable body carrying a provider name and token, plus an optional nonce.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental, so this opt-in is required.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class IdentityTokenBody(
    val provider: String,
    val token: String,
    // Left out of the encoded output when it is null
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val nonce: String? = null,
)
