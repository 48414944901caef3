/*
 * Carries eight required string fields as a kotlinx.serialization data class with generated
 * equality and copy.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CollaborationPreviewRow(
    val id: String,
    val title: String,
    val kind: String,
    val operation: String,
    val quantity: String,
    val category: String,
    val date: String,
    val slot: String,
)
