/*
 * Locale rules of the calendar's presentation: the message language of a locale, and numbers and
 * civil dates written the way that locale writes them.
 */
package app.lorsaza.calendar.core

import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object CalendarPresentationPolicy {
    // "de-AT" reads messages in "de"; a blank or unknown tag falls back to English.
    fun language(locale: String): String = Locale.forLanguageTag(locale).language.ifEmpty { "en" }

    // fractionDigits fixes the decimals shown; without it the locale's default (at most 3) applies.
    fun number(value: Number, locale: String, fractionDigits: Int? = null): String =
        NumberFormat.getNumberInstance(Locale.forLanguageTag(locale)).apply {
            if (fractionDigits != null) { minimumFractionDigits = fractionDigits; maximumFractionDigits = fractionDigits }
        }.format(value)

    // 13:05 reads "1:05 PM" on a 12-hour clock and "13:05" on a 24-hour one.
    fun clock(hour: Int, minute: Int, twelve: Boolean, locale: String): String =
        LocalTime.of(hour, minute).format(DateTimeFormatter.ofPattern(if (twelve) "h:mm a" else "HH:mm", Locale.forLanguageTag(locale)))

    // An ISO date ("2026-12-16") in the locale's medium date style; any other text stays as given.
    fun civilDate(date: String, locale: String): String =
        runCatching { LocalDate.parse(date.take(10)).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(locale))) }
            .getOrDefault(date)
}
