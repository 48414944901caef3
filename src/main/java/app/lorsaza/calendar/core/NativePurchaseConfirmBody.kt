/*
 * A serializable body that pairs an intent id with a provider name and a token string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class NativePurchaseConfirmBody(
    val intentId: String,
    val provider: String,
    val token: String,
)
