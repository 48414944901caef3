/*
 * Serializable request body with an optional refresh token, so a null token encodes as an empty
 * object.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RefreshBody(
    // Only written when a token is present.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val refreshToken: String? = null,
)
