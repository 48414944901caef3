/*
 * Serializable payload pairing a request ID with one member's edit input.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class EditMemberBody(
    val requestId: String,
    val member: MemberEditInput,
)
