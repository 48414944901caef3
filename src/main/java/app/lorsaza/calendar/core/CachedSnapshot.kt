package app.lorsaza.calendar.core

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One cached snapshot: [scope] identifies it, [payload] holds its content and
 * [lastCheckedAt] is optional.
 */
@Entity(tableName = "snapshots")
data class CachedSnapshot(
    @PrimaryKey val scope: String,
    val payload: String,
    val lastCheckedAt: String? = null,
)
