/*
 * Receiver form of calendarErrorText: the string is the error message source.
 */
package app.lorsaza.calendar.core

fun String.calendarErrorText(): String = calendarErrorText(this)
