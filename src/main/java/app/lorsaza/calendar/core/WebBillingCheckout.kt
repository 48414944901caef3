/*
 * Serializable checkout result that pairs a status and attemptId with an optional url and
 * BillingState.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WebBillingCheckout(
    val status: String,
    val attemptId: String,
    // Always written, even when null.
    @EncodeDefault val url: String? = null,
    @EncodeDefault val billing: BillingState? = null,
)
