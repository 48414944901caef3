/*
 * Stores and loads a per-scope replica payload, either as gzip-compressed JSON split across rows
 * of snapshot_chunks or as one stored snapshot. Writing records the stamp through the calendar
 * DAO, then streams gzip output into numbered chunk rows; reading checks the stamp to choose which
 * form to decode.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.io.use

/**
 * When the DAO holds a checkedAt value for the scope, it replaces the decoded one; otherwise the
 * replica is returned unchanged.
 */
suspend fun CalendarDatabase.readCalendarReplica(scope: String, json: Json): CalendarReplica? {
    val replica = readReplicaPayload(scope, json, CalendarReplica.serializer()) ?: return null
    val checkedAt = calendar().snapshotCheckedAt(scope) ?: return replica
    return replica.copy(checkedAt = checkedAt)
}

suspend fun <T> CalendarDatabase.readReplicaPayload(
    scope: String,
    json: Json,
    serializer: KSerializer<T>
): T? {
    val dao = calendar()
    val stamp = dao.snapshotStamp(scope) ?: return null
    return when {
        // Stamps starting with "@" point to gzip-compressed payloads in snapshot_chunks.
        stamp.startsWith("@") && dao.snapshotBytes(scope) == stamp.length -> {
            // Rows are read in part order so the chunks rebuild the gzip stream in the order they
            // were written.
            val cursor = openHelper.writableDatabase.query(
                "SELECT payload FROM snapshot_chunks WHERE scope=? ORDER BY part",
                arrayOf(scope)
            )
            cursor.use {
                GZIPInputStream(ReplicaChunkInput(it)).use { input ->
                    CalendarCompactJson.read { json.decodeFromStream(serializer, input) }
                }
            }
        }
        else -> {
            val snapshot = dao.snapshot(scope) ?: return null
            CalendarCompactJson.read { CalendarStoredPayload.decode(json, serializer, snapshot.payload) }
        }
    }
}

suspend fun <T> CalendarDatabase.writeReplicaPayload(
    scope: String,
    stamp: String,
    json: Json,
    serializer: KSerializer<T>,
    value: T
) {
    val dao = calendar()
    dao.cache(CachedSnapshot(scope, stamp))
    val statement = openHelper.writableDatabase.compileStatement(
        "INSERT INTO snapshot_chunks(scope, part, payload) VALUES(?,?,?)"
    )
    statement.use {
        // Each block the stream emits becomes one row, with part counting up from 0.
        var part = 0L
        GZIPOutputStream(
            ReplicaChunkOutput { block ->
                it.bindString(1, scope)
                it.bindLong(2, part++)
                it.bindBlob(3, block)
                it.executeInsert()
            }
        ).use { output -> json.encodeToStream(serializer, value, output) }
    }
}
