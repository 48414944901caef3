/*
 * Serializable record of one action on a task instance, linked to its household, series and
 * revision, with actor, status, note and free-form JSON details.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding fails if any property other than actorId is missing; a missing actorId decodes as null.
 */
@Serializable
data class TaskActivity(
    val id: String,
    val householdId: String,
    val instanceId: String,
    val seriesId: String,
    val revision: Long,
    val action: String,
    val status: String,
    val actorName: String,
    val at: String,
    val note: String,
    val details: JsonObject,
    // Always written, even when null
    @EncodeDefault
    val actorId: String? = null,
    val actorKind: String,
)
