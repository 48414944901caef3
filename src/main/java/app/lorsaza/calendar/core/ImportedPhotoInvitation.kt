package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

// ── Photo Invitation types ────────────────────────────────────────────────────

@Serializable
data class ImportedPhotoInvitation(
    val email: String,
    val token: String,
    val expiresAt: String,
    val url: String,
)
