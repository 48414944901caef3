/*
 * Serializable member of a Photos import that got no invitation, with the reason code.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class SkippedPhotoMember(val email: String, val reason: String)
