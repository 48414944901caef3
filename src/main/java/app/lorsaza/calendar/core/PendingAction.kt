/*
 * Holds one queued request (path, method, body) for a user and scope, timestamped when
 * constructed.
 */
package app.lorsaza.calendar.core

internal data class PendingAction(
    val id: String,
    val scope: String,
    val userId: String,
    val path: String,
    val method: String,
    val body: String,
    val createdAt: Long = System.currentTimeMillis(),
    val failed: Boolean = false,
)
