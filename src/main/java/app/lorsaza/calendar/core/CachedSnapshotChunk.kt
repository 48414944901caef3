package app.lorsaza.calendar.core

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * One chunk of a cached snapshot. [part] is the chunk's index within its
 * [scope]; [payload] holds the chunk's raw bytes.
 */
@Entity(
    tableName = "snapshot_chunks",
    primaryKeys = ["scope", "part"],
    foreignKeys = [ForeignKey(entity = CachedSnapshot::class, parentColumns = ["scope"], childColumns = ["scope"], onDelete = ForeignKey.CASCADE)],
)
data class CachedSnapshotChunk(
    val scope: String,
    val part: Int,
    val payload: ByteArray,
)
