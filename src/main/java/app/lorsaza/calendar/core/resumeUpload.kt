/*
 * Asks the media manager to resume the given upload by its id.
 */
package app.lorsaza.calendar.core

internal suspend fun resumeUpload(
    manager: CalendarMediaManager,
    upload: CalendarMediaUpload
) {
    manager.resume(
        upload.id
    )
}
