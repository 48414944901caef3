/*
 * Serializable body holding a single action string, encoded by kotlinx.serialization as one field.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WebBillingAttemptBody(
    val action: String,
)
