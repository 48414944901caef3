/*
 * Serializable payload pairing a requestId string with a MemberInput, which must itself be
 * serializable.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable data class AddMemberBody(val requestId: String, val member: MemberInput)
