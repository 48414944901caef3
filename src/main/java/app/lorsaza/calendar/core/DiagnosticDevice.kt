/*
 * Serializable device record holding an optional last-seen time plus settingsVersion and
 * appliedVersion values.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault makes a null lastSeenAt appear in the output.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DiagnosticDevice(
    val id: String,
    @EncodeDefault val lastSeenAt: String? = null,
    val settingsVersion: Long,
    val appliedVersion: Long,
)
