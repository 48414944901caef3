/*
 * Serializable body pairing input text with a locale; the image is optional and defaults to null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class AiEventDraftBody(
    val text: String,
    val locale: String,
    val image: AiEventDraftImage? = null,
)
