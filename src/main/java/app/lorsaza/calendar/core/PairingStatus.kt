/*
 * Carries a pairing's claim, expiry and authorization-change state for kotlinx serialization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes both name fields even when they are null, so encoded output always contains
 * them.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PairingStatus(
    val name: String,
    val claimed: Boolean,
    val expiresAt: String,
    @EncodeDefault val householdName: String? = null,
    @EncodeDefault val claimantName: String? = null,
    val authorizationChanged: Boolean,
)
