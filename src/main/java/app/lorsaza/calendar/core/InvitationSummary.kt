/*
 * Serializable record of one invitation, whose id, role, expiry and creation time must be present
 * when decoding.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes each optional field even at its null default, whatever the format's
 * encodeDefaults setting.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InvitationSummary(
    val id: String,
    val role: String,
    @EncodeDefault
    val email: String? = null,
    val expiresAt: String,
    @EncodeDefault
    val acceptedBy: String? = null,
    @EncodeDefault
    val revokedAt: String? = null,
    val createdAt: String,
    @EncodeDefault
    val createdBy: String? = null,
)
