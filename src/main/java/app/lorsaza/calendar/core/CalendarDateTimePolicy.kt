/*
 * Formats calendar dates and numbers for a locale: date patterns become formatters in that
 * locale's language, and whole numbers such as the day of the month use its digits.
 */
package app.lorsaza.calendar.core

import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.util.Locale

object CalendarDateTimePolicy {
    // "EEE d MMM" reads "Mon 3 Mar" in English and "Mo. 3 März" in German.
    fun formatter(pattern: String, locale: Locale): DateTimeFormatter = DateTimeFormatter.ofPattern(pattern, locale)
}

// 3 stays "3" in English and becomes "٣" in Arabic.
fun Int.formatCalendar(locale: Locale): String = NumberFormat.getIntegerInstance(locale).format(this)
