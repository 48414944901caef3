/*
 * Serializable record of one member's amount, with its reason, source id and creation time stored
 * as text.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class LedgerEntry(
    val id: String,
    val memberId: String,
    val amount: Long,
    val reason: String,
    val sourceId: String,
    val createdAt: String,
)
