/*
 * Serializable pair of record id and revision; both fields are required.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class RecordTombstone(val id: String, val revision: Long)
