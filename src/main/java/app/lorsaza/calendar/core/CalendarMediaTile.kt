/*
 * Pairs an optional upload task with an optional calendar record; either may be null.
 */
package app.lorsaza.calendar.core

data class CalendarMediaTile(
    val task: CalendarMediaUpload?,
    val asset: CalendarRecord?,
)
