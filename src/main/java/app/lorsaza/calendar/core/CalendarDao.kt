/*
 * Declares the Room queries for two tables: snapshots, holding one text payload per scope with an
 * optional lastCheckedAt, and outbox, holding queued actions tagged by scope and user with a
 * failed flag. Scopes are matched either exactly or by prefix. The clear methods drop rows by
 * scope, by prefix, by user or for a whole table. snapshot is the only method with a body, and it
 * builds the payload from the two queries declared right after it.
 */
package app.lorsaza.calendar.core

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CalendarDao {
    /**
     * With REPLACE, a second cache call for the same key overwrites the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun cache(value: CachedSnapshot)

    // Reads the payload in 512 KiB blob chunks instead of as one large row value.
    @Transaction
    suspend fun snapshot(scope: String): CachedSnapshot? = snapshotBytes(scope)?.let { total ->
        val bytes = ByteArray(total)
        var offset = 0
        while (offset < bytes.size) {
            // A 1,200,000-byte payload is read as slices of 524,288, 524,288 and 151,424 bytes,
            // because the last slice is capped by the bytes that remain.
            val size = minOf(1 shl 19, bytes.size - offset)
            // SQLite substr counts from 1, which is why the offset is passed as offset + 1. If the
            // row is gone, checkNotNull throws.
            val chunk = checkNotNull(snapshotChunk(scope, offset + 1, size))
            // Throws if SQLite returned fewer bytes than requested, so a partly filled array is
            // never decoded.
            check(chunk.size == size)
            chunk.copyInto(bytes, offset)
            offset += size
        }
        CachedSnapshot(scope, String(bytes, Charsets.UTF_8))
    }

    @Query("SELECT length(CAST(payload AS BLOB)) FROM snapshots WHERE scope=?")
    suspend fun snapshotBytes(scope: String): Int?

    @Query("SELECT substr(CAST(payload AS BLOB), :start, :size) FROM snapshots WHERE scope=:scope")
    suspend fun snapshotChunk(scope: String, start: Int, size: Int): ByteArray?

    @Query("SELECT scope FROM snapshots WHERE scope LIKE ? || '%'")
    suspend fun snapshotScopes(prefix: String): List<String>

    @Query("SELECT substr(payload, 1, 38) FROM snapshots WHERE scope=?")
    suspend fun snapshotStamp(scope: String): String?

    @Query("SELECT lastCheckedAt FROM snapshots WHERE scope=?")
    suspend fun snapshotCheckedAt(scope: String): String?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun enqueue(value: PendingAction)

    @Query("SELECT * FROM outbox WHERE scope=? ORDER BY createdAt,id")
    suspend fun pending(scope: String): List<PendingAction>

    @Query("UPDATE snapshots SET payload=:stamp,lastCheckedAt=:checkedAt WHERE scope=:scope")
    suspend fun updateReplicaCheck(scope: String, stamp: String, checkedAt: String)

    @Query("DELETE FROM outbox WHERE id=?")
    suspend fun remove(id: String)

    @Query("UPDATE outbox SET failed=1 WHERE id=?")
    suspend fun conflict(id: String)

    @Query("DELETE FROM snapshots WHERE scope=?")
    suspend fun clearFamilySnapshot(scope: String)

    @Query("DELETE FROM outbox WHERE scope=?")
    suspend fun clearFamilyQueue(scope: String)

    @Query("DELETE FROM snapshots WHERE scope LIKE ? || '%'")
    suspend fun clearSnapshotPrefix(prefix: String)

    @Query("DELETE FROM outbox WHERE userId=?")
    suspend fun clearUserOutbox(user: String)

    @Query("DELETE FROM snapshots")
    suspend fun clearSnapshots()

    @Query("DELETE FROM outbox")
    suspend fun clearOutbox()
}
