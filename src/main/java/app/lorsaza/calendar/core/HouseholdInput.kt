/*
 * Serializable household payload with a name, a time zone and an optional locale.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A locale is omitted from the encoded output while it is null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HouseholdInput(
  val name: String,
  val timeZone: String,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val locale: String? = null,
)
