/*
 * Serializable body pairing a provider name with a challenge and redirect URI string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class OAuthStartBody(val provider: String, val challenge: String, val redirectUri: String)
