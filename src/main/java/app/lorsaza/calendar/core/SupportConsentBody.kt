/*
 * Serializable body pairing a request id and operator id with an hour count.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class SupportConsentBody(
    val requestId: String,
    val operatorId: String,
    val hours: Long,
)
