/*
 * Serializable request body pairing a request id with an expected revision.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaMutationBody(
  val requestId: String,
  val expectedRevision: Long,
)
