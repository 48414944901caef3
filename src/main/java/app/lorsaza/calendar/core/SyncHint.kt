/*
 * Bundles sync changes with two Long positions and a refresh flag.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * SyncChange must also be serializable for this to compile.
 */
@Serializable
data class SyncHint(
    val changes: List<SyncChange>,
    val cursor: Long,
    val latest: Long,
    val refresh: Boolean,
)
