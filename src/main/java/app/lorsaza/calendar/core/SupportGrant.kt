package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

// A stored support grant; revokedAt is always written, even when null.
@Serializable
data class SupportGrant(
    val id: String,
    val householdId: String,
    val ownerId: String,
    val operatorId: String,
    val scope: String,
    val expiresAt: String,
    @EncodeDefault val revokedAt: String? = null,
    val createdAt: String,
)
