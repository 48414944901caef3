/*
 * Serializable pairing record with only the id, code and verifier fields.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PairingStart(val id: String, val code: String, val verifier: String)
