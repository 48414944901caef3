/*
 * A serializable intent record that holds its id, two account identifiers and its expiry, all as
 * plain strings.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class NativePurchaseIntent(
    val intentId: String,
    val accountToken: String,
    val googleAccountId: String,
    val expiresAt: String,
)
