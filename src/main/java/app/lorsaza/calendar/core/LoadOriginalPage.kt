/*
 * Fetches one page of originals, passing the cursor to originalPage unchanged, including null.
 */
package app.lorsaza.calendar.core

internal suspend fun CalendarMediaManager.loadOriginalPage(cursor: String?) {
    originalPage(cursor)
}
