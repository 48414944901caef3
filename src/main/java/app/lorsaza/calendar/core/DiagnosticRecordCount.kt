/*
 * Serializable pair of a record kind and its count, held as a Long.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticRecordCount(val kind: String, val count: Long)
