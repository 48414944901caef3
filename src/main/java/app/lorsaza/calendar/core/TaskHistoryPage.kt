/*
 * Serializable page of task activity items plus a nullable next revision, which decoded input may
 * omit.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class TaskHistoryPage(
    val items: List<TaskActivity>,
    // Always encoded, even when null.
    @EncodeDefault
    val nextRevision: Long? = null,
)
