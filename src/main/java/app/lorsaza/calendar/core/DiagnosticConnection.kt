/*
 * Serializable record of a provider's connection status.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault makes a null lastSyncedAt appear in the output rather than being omitted.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DiagnosticConnection(
    val provider: String,
    val status: String,
    @EncodeDefault val lastSyncedAt: String? = null,
)
