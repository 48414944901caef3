/*
 * Exception whose message is its messageKey string, which is also kept as a public property.
 */
package app.lorsaza.calendar.core

class CalendarUpdateException(
    val messageKey: String,
) : Exception(messageKey)
