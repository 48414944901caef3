/*
 * Serializable request with expected version, scope and mode; recurrenceDate and categoryId
 * default to null when absent.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class ClassificationMutation(
    val requestId: String,
    val expectedVersion: Long,
    val scope: String,
    val recurrenceDate: String? = null,
    val mode: String,
    val categoryId: String? = null,
)
