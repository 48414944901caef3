/*
 * Serializable pairing record holding id, code, verifier, expiry time and URL, all kept as plain
 * strings.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PairingResult(
    val id: String,
    val code: String,
    val verifier: String,
    val expiresAt: String,
    val url: String,
)
