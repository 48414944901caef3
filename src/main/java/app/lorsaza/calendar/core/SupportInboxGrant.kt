package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

// Reduced view of a support grant: id, household and expiry only.
@Serializable
data class SupportInboxGrant(
    val id: String,
    val householdId: String,
    val expiresAt: String,
)
