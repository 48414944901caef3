/*
 * Serializable payload pairing a request id and expected version with presentation values.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PresentationBody(
    val requestId: String,
    val expectedVersion: Long,
    val values: PresentationValues,
)
