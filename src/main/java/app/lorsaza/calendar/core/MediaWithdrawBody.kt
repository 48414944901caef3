/*
 * Serializable body that carries a request id and an expected version number.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaWithdrawBody(
    val requestId: String,
    val expectedVersion: Long,
)
