/*
 * Serializable snapshot of web billing state, combining availability, prices and accounts with
 * optional cursor and pending-checkout data.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is an experimental serialization API, so this opt-in is needed.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WebBillingOverview(
    val available: Boolean,
    val prices: List<WebBillingPrice>,
    val accounts: List<WebBillingAccount>,
    // Always written, even when null.
    @EncodeDefault val nextCursor: String? = null,
    @EncodeDefault val pendingCheckout: WebBillingPending? = null,
    val pendingVerification: Boolean,
)
