/*
 * Serializable pairing record whose expiresAt stays a raw string and is never parsed.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PendingPairing(val id: String, val name: String, val expiresAt: String)
