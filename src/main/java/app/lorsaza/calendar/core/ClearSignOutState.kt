/*
 * Empties the old media store, then runs the record cleanup inside one database transaction.
 */
package app.lorsaza.calendar.core

import androidx.room.withTransaction

internal suspend fun CalendarModel.clearSignOutState(
    oldMedia: CalendarMediaManager,
    oldMark: String,
    previous: CalendarSession
) {
    oldMedia.clearAll()
    database.withTransaction { clearSignOutRecords(oldMark, previous) }
}
