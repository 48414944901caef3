/*
 * Serializable pair of an account token and a googleAccountId string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class BillingBinding(
    val accountToken: String,
    val googleAccountId: String,
)
