/*
 * Serializable pair of a mode string and an optional categoryId, null by default.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class ClassificationIntent(
    val mode: String,
    val categoryId: String? = null,
)
