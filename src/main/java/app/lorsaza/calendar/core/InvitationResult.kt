package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

// An invitation's token, its expiry and the link that carries it.
@Serializable
data class InvitationResult(
    val token: String,
    val expiresAt: String,
    val url: String,
)
