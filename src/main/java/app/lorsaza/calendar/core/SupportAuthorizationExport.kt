/*
 * Serializable record of one support authorization: operator, scope, and string timestamps for
 * expiry, revocation and creation.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Opt-in is required because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SupportAuthorizationExport(
    val id: String,
    val operatorId: String,
    val scope: String,
    val expiresAt: String,
    // Always written, even when still null.
    @EncodeDefault
    val revokedAt: String? = null,
    val createdAt: String,
)
