package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Operație a coadei de sync. `body` e payload-ul serializat ce se trimite la API. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class LocalOperation(
    val id: String,
    val userId: String,
    val householdId: String,
    val entityId: String,
    val kind: String,
    val path: String,
    val method: String,
    val body: JsonObject,
    @EncodeDefault val base: CalendarRecord? = null,
    @EncodeDefault val optimistic: CalendarRecord? = null,
    @EncodeDefault val dependsOn: String? = null,
    val status: String,
    val attempts: Long,
    val nextAttemptAt: Long,
    val errorCode: String,
    val createdAt: String,
    val unconfirmedBase: CalendarRecord? = null,
)
