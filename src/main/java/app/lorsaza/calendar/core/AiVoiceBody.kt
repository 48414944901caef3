/*
 * Serializable body carrying a pcm string together with a locale string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class AiVoiceBody(
  val pcm: String,
  val locale: String,
)
