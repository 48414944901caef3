package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Optional fields are always written, even when they hold their default null.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MemberProfile(
    val id: String,
    val householdId: String,
    @EncodeDefault val userId: String? = null,
    val name: String,
    val color: String,
    val child: Boolean,
    val role: String,
    @EncodeDefault val revokedAt: String? = null,
    val version: Long,
)
