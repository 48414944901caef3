/*
 * Serializable pair of a token and its expiresAt string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class ParentGrant(
    val token: String,
    val expiresAt: String,
)
