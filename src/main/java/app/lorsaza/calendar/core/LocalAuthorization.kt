/*
 * Serializable authorization record for one provider, with its expiry and state stored as plain
 * strings.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalAuthorization(
    val id: String,
    val provider: String,
    val expiresAt: String,
    val state: String,
)
