/*
 * Hands the original record and chosen uri to the manager for saving.
 */
package app.lorsaza.calendar.core

import android.net.Uri

internal suspend fun saveOriginal(manager: CalendarMediaManager, original: CalendarRecord, uri: Uri) {
    manager.original(original, uri)
}
