/*
 * Wraps a single boolean, deleted, in a serializable class for kotlinx.serialization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DeletedResult(val deleted: Boolean)
