/*
 * Serializable import outcome, keeping invitations and skipped members in separate lists.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PhotoMemberImportResult(
    val invitations: List<ImportedPhotoInvitation>,
    val skipped: List<SkippedPhotoMember>
)
