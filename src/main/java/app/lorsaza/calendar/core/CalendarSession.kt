/*
 * Serializable login session that pairs the access and refresh tokens with the signed-in user.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CalendarSession(
    val accessToken: String,
    // Only written when a refresh token is present.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val refreshToken: String? = null,
    val user: CalendarUser
)
