package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Optional fields are left out of the encoded output while they are null.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TaskActionBody(
  val requestId: String,
  val expectedRevision: Long,
  val action: String,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val stepId: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val done: Boolean? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val due: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val note: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val title: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val memberIds: List<String>? = null,
)
