/*
 * Date and time formatters for the calendar's screens, built for a locale from a java.time pattern:
 * "EEE d MMM" gives "Mon 4 May" in English and "Mo. 4 Mai" in German.
 */
package app.lorsaza.calendar.core

import java.time.format.DateTimeFormatter
import java.util.Locale

object CalendarDateTimePolicy {
    fun formatter(pattern: String, locale: Locale): DateTimeFormatter = DateTimeFormatter.ofPattern(pattern, locale)
}
