/*
 * Serializable cleanup target made of a kind string and an optional scope id.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CleanupScope(
    val kind: String,
    // Only written when set; a null scope id is left out of the encoded form.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val scopeId: String? = null,
)
