/*
 * The label of one reminder offset, worded as the event fields show reminders: "At start" for 0,
 * otherwise the minutes before the start.
 */
package app.lorsaza.calendar.core

internal fun reminderLabel(minutes: Int): String =
    if (minutes == 0) calendarText("At start") else calendarText("{0} min before", listOf(minutes))
