/*
 * Serializable challenge record holding an id, an expiry string and a destination, plus an
 * optional localCode.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental kotlinx.serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ParentChallenge(
    val id: String,
    val expiresAt: String,
    val destination: String,
    // Left out of the encoded output while null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val localCode: String? = null,
)
