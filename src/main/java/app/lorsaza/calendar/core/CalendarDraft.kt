package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// Nullable fields are always written except raw, which is left out while null.
@OptIn(ExperimentalSerializationApi::class)
@Serializable data class CalendarDraft(
  val id: String,
  val kind: String,
  @EncodeDefault val recordId: String? = null,
  val baseRevision: Long,
  @EncodeDefault val base: CalendarRecord? = null,
  val data: JsonObject,
  val scope: String,
  @EncodeDefault val recurrenceDate: String? = null,
  val requestId: String,
  val newSeriesId: String,
  val updatedAt: String,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val raw: JsonObject? = null,
)
