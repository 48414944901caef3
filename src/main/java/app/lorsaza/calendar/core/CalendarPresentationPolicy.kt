/*
 * Locale rules of the calendar's presentation: the message language of a locale, and numbers and
 * civil dates written the way that locale writes them.
 */
package app.lorsaza.calendar.core

import java.text.NumberFormat
import java.time.Instant
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.WeekFields
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object CalendarPresentationPolicy {
    // A household's or display's presentation values applied to a locale: firstDay counts from
    // Sunday = 0, and twelve is true for a 12-hour clock.
    data class Resolved(
        val values: PresentationValues,
        val locale: String,
        val language: String,
        val twelve: Boolean,
        val firstDay: Int,
        val approximateLocation: Boolean,
    )

    // "auto" leaves each choice to the locale.
    val defaults = PresentationValues("auto", "auto", "auto", "celsius", "metric", "standard", emptyList())

    fun resolve(values: PresentationValues = defaults, locale: String = Locale.getDefault().toLanguageTag()): Resolved {
        val tag = values.locale.takeIf { it != "auto" && it.isNotBlank() } ?: locale.ifBlank { "en" }
        val region = Locale.forLanguageTag(tag)
        val firstDay = when (values.weekStart) {
            "sunday" -> 0
            "saturday" -> 6
            "monday" -> 1
            else -> WeekFields.of(region).firstDayOfWeek.value % 7
        }
        return Resolved(values, tag, language(tag), timeFormat(values.timeFormat, tag) == "12h", firstDay, approximateLocation = true)
    }

    // "12h" or "24h"; "auto" follows the locale's short time pattern.
    fun timeFormat(value: String, locale: String = CalendarLocalization.currentLocale): String = when (value) {
        "12h", "24h" -> value
        else -> if (DateTimeFormatterBuilder.getLocalizedDateTimePattern(null, FormatStyle.SHORT, IsoChronology.INSTANCE, Locale.forLanguageTag(locale)).contains('a')) "12h" else "24h"
    }

    // An instant as the civil date and clock of the zone, e.g. "16 Dec 2026 · 14:05".
    fun instant(value: String, zone: String, presentation: Resolved): String = runCatching {
        val local = CalendarZones.local(Instant.parse(value), zone)
        civilDate(local.toLocalDate().toString(), presentation.locale) + " · " + clock(local.hour, local.minute, presentation.twelve, presentation.locale)
    }.getOrDefault(value)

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

    // The first day of the week holding an ISO date, as an ISO date; firstDay counts from Sunday = 0.
    fun weekStart(date: String, firstDay: Int): String =
        LocalDate.parse(date.take(10)).let { it.minusDays(((it.dayOfWeek.value % 7 - firstDay + 7) % 7).toLong()) }.toString()

    // Weather in the presentation's units: °F for "fahrenheit", mph and inches for "imperial".
    fun temperature(celsius: Double, unit: String): Double = if (unit == "fahrenheit") celsius * 9 / 5 + 32 else celsius
    fun wind(kmh: Double, unit: String): Double = if (unit == "imperial") kmh / 1.609344 else kmh
    fun rain(mm: Double, unit: String): Double = if (unit == "imperial") mm / 25.4 else mm

    // A WMO weather code (0 clear ... 99 thunderstorm with hail) as its condition.
    fun weatherCondition(code: Long): String = when (code) {
        0L -> "Clear"
        1L, 2L -> "Partly cloudy"
        3L -> "Cloudy"
        45L, 48L -> "Fog"
        in 51L..57L -> "Drizzle"
        in 61L..67L, in 80L..82L -> "Rain"
        in 71L..77L, 85L, 86L -> "Snow"
        in 95L..99L -> "Thunderstorm"
        else -> "Weather"
    }

    // An ISO date ("2026-12-16") in the locale's medium date style; any other text stays as given.
    fun civilDate(date: String, locale: String): String =
        runCatching { LocalDate.parse(date.take(10)).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(locale))) }
            .getOrDefault(date)

    // The cached forecast while it is still valid at nowMillis; an expired one gives null.
    fun usableWeather(replica: CalendarReplica, nowMillis: Long): WeatherForecast? = replica.weather?.takeIf { weather ->
        weather.validUntil?.let { runCatching { Instant.parse(it).toEpochMilli() > nowMillis }.getOrDefault(false) } != false
    }
}
