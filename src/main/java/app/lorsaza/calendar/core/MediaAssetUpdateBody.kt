/*
 * Serializable update body carrying an asset's new title and description with an expected
 * revision.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaAssetUpdateBody(
  val requestId: String,
  val expectedRevision: Long,
  val title: String,
  val description: String,
)
