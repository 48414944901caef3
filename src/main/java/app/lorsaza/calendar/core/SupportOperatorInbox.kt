/*
 * Serializable inbox of an operator's grants; nextCursor is always encoded, even when null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class SupportOperatorInbox(
    val operatorId: String,
    val grants: List<SupportInboxGrant>,
    @EncodeDefault
    val nextCursor: String? = null,
)
