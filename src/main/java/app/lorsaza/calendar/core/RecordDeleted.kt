/*
 * Serializable result holding a record id, its revision and a deleted flag.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class RecordDeleted(val id: String, val revision: Long, val deleted: Boolean)
