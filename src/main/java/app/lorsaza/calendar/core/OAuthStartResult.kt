/*
 * Serializable record of four required strings; expiresAt stays text, unparsed, so decoding fails
 * if any is missing.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class OAuthStartResult(
    val id: String,
    val provider: String,
    val url: String,
    val expiresAt: String,
)
