/*
 * Serializable record of two required strings, verifier and token; both must be present.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PairingConfirm(
    val verifier: String,
    val token: String,
)
