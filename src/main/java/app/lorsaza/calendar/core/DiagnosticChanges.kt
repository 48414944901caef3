/*
 * Serializable pair of optional revision strings that encodes both fields, even at their null
 * defaults.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is an experimental kotlinx API, so this opt-in is required.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DiagnosticChanges(
    // Always written, even when null
    @EncodeDefault val oldestRevision: String? = null,
    @EncodeDefault val latestRevision: String? = null
)
