/*
 * Holds one queued request (path, method, body) for a user and scope, timestamped when
 * constructed.
 */
package app.lorsaza.calendar.core

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outbox")
data class PendingAction(
    @PrimaryKey val id: String,
    val scope: String,
    val userId: String,
    val path: String,
    val method: String,
    val body: String,
    val createdAt: Long = System.currentTimeMillis(),
    val failed: Boolean = false,
)
