/*
 * Serializable counts of records and items, paired with a selection hash.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CleanupImpact(
    val records: Long,
    val items: Long,
    val selectionHash: String,
)
