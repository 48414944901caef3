/*
 * Serializable request body pairing an account id with a request id.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WebBillingRestoreBody(val accountId: String, val requestId: String)
