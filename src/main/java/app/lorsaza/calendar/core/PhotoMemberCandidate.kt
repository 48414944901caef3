/*
 * Serializable id, email and name, held as plain strings without validation.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PhotoMemberCandidate(
    val id: String,
    val email: String,
    val name: String,
)
