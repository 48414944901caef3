/*
 * Holds an ICS import's outcome: required warnings, plus optional preview events and imported or
 * skipped counts that default to null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class ImportICSResult(
    val warnings: List<String>,
    val events: List<ICSPreviewEvent>? = null,
    val imported: Long? = null,
    val skipped: Long? = null,
)
