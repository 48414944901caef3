/*
 * Serializable payload holding a single token string, encoded and decoded by
 * kotlinx.serialization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable data class AcceptInvitationBody(val token: String)
