/*
 * Serializable record of an account id and whether it is primary.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WebBillingAccount(
    val id: String,
    val primaryAccount: Boolean,
)
