/*
 * Serializable body that carries the version the caller expects the record to have.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class VersionedRequest(val requestId: String, val expectedVersion: Long)
