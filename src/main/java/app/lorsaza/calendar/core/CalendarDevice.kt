/*
 * @EncodeDefault makes lastSeenAt appear in serialized output even when it is left null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CalendarDevice(
  val id: String,
  val name: String,
  @EncodeDefault
  val lastSeenAt: String? = null,
)
