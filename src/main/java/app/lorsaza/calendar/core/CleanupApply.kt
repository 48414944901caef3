/*
 * Serializable cleanup request keyed by kind, selection hash and request id.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental and needs this opt-in; its NEVER mode leaves scopeId out of
 * encoded output while it is null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CleanupApply(
    val kind: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val scopeId: String? = null,
    val selectionHash: String,
    val requestId: String,
)
