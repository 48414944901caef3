/*
 * Receiver form of calendarText: the string is the message source, and args fill its {0}, {1}
 * placeholders.
 */
package app.lorsaza.calendar.core

fun String.calendarText(args: List<Any> = emptyList()): String = calendarText(this, args)
