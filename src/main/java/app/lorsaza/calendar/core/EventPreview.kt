/*
 * Serializable preview result: occurrences, warning texts, and conflicting occurrences together.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class EventPreview(
    val occurrences: List<Occurrence>,
    val warnings: List<String>,
    val conflicts: List<Occurrence>
)
