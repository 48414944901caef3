/*
 * Serializable pair of an image's MIME type and its data, held as text.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class AiEventDraftImage(
  val mimeType: String,
  val data: String,
)
