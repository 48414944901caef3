/*
 * Pairs a Long version with one PresentationValues record, serializable through
 * kotlinx.serialization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PresentationState(
    val version: Long,
    val values: PresentationValues
)
