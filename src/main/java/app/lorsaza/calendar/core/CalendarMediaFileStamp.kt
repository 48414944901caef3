/*
 * Pairs two Long values, bytes and modified; data-class equality compares both.
 */
package app.lorsaza.calendar.core

internal data class CalendarMediaFileStamp(val bytes: Long, val modified: Long)
