/*
 * Asks the media manager to cancel the given upload by its id.
 */
package app.lorsaza.calendar.core

internal suspend fun cancelUpload(
    manager: CalendarMediaManager,
    upload: CalendarMediaUpload
) {
    manager.cancel(
        upload.id
    )
}
