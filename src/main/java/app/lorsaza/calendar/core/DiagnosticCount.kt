/*
 * Serializable record pairing a state string with a Long count.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticCount(val state: String, val count: Long)
