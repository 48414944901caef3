/*
 * Holds one occurrence of an event series as a serializable value: times, dates and the time zone
 * as strings, plus member ids, color, a revision number and optional flags.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental. Fields marked NEVER are left out of
 * the output while they hold null. calendarId lacks the mark, so whether it is written follows the
 * format's encodeDefaults setting.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Occurrence(
  val id: String,
  val seriesId: String,
  val title: String,
  val start: String,
  val end: String,
  val localDate: String,
  val allDay: Boolean,
  val timeZone: String,
  val memberIds: List<String>,
  val color: String,
  val revision: Long,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val recurrenceDate: String? = null,
  val calendarId: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val category: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val visibility: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val editable: Boolean? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val overridden: Boolean? = null,
)
