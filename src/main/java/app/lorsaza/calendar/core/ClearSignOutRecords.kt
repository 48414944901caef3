/*
 * Deletes the signed-out user's replica and per-user snapshots by key prefix, then their outbox.
 */
package app.lorsaza.calendar.core

internal suspend fun CalendarModel.clearSignOutRecords(
    oldMark: String,
    previous: CalendarSession
) {
    dao.clearSnapshotPrefix("replica:$oldMark:")
    dao.clearSnapshotPrefix("${previous.user.id}:")
    dao.clearUserOutbox(previous.user.id)
}
