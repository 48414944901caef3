/*
 * Serializable body holding code, name and requestId; pairingId is left out of the encoded output
 * whenever it is null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class ClaimPairingBody(
    val code: String,
    val name: String,
    val requestId: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val pairingId: String? = null,
)
