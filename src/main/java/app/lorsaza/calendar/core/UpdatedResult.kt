/*
 * Wraps a single boolean, updated, in a serializable class for kotlinx.serialization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class UpdatedResult(val updated: Boolean)
