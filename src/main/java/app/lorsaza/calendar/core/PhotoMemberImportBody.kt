/*
 * Serializable request body pairing a request id with several member ids and one role.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PhotoMemberImportBody(
    val requestId: String,
    val memberIds: List<String>,
    val role: String
)
