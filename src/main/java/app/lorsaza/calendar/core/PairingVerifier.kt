/*
 * Wraps a single verifier string as a serializable object.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PairingVerifier(val verifier: String)
