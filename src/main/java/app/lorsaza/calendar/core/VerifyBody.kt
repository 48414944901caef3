/*
 * Serializable payload of auth/verify: the email address and the code that was sent to it.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class VerifyBody(val email: String, val code: String)
