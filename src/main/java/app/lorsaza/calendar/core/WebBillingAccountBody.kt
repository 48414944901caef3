/*
 * Serializable body holding a single accountId string, encoded by kotlinx.serialization as one
 * field.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WebBillingAccountBody(
    val accountId: String,
)
