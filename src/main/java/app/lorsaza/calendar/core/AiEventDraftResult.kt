/*
 * Serializable wrapper around an optional AiEventDraft that stays null unless one is set.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is marked experimental in kotlinx.serialization.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class AiEventDraftResult(
  // Written out even when null, so the field is always present in the output.
  @EncodeDefault val draft: AiEventDraft? = null,
)
