/*
 * Serializable event classification whose recurrenceDate and category fields are optional and
 * default to null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class EventClassification(
    val scope: String,
    val recurrenceDate: String? = null,
    val mode: String,
    val categoryId: String? = null,
    val version: Long,
    val categoryTitle: String? = null,
    val categoryColor: String? = null,
)
