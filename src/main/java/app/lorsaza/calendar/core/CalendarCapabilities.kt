/*
 * Holds a serializable set of feature flags: six must always be given, while aiVoice is nullable,
 * and null means the flag was never set.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental kotlinx.serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CalendarCapabilities(
  val collaboration: Boolean,
  val icsImport: Boolean,
  val externalCalendars: Boolean,
  val media: Boolean,
  val billing: Boolean,
  val ai: Boolean,
  // Written only when set, regardless of the format's encodeDefaults setting.
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val aiVoice: Boolean? = null
)
