/*
 * Serializable household edit payload with a name, a time zone, an optional locale and a required
 * expectedVersion.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A locale left at its null default is omitted from the encoded output rather than written as
 * null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HouseholdEditInput(
  val name: String,
  val timeZone: String,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val locale: String? = null,
  val expectedVersion: Long,
)
