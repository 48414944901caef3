/*
 * Builds a weather card inside a Compose column for the household's chosen place, using a forecast
 * passed in already loaded. When that forecast has current conditions it shows temperature,
 * condition, optional feels-like and wind lines, then daily rows, followed by a stale-data notice
 * when needed. Otherwise it explains why weather is missing. Refresh and settings buttons plus a
 * row of weather links always follow, and refresh goes through the model.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The card keeps no state of its own; nowState supplies the clock used for the freshness check,
 * and state supplies the offline and busy flags.
 */
internal class CalendarWeatherCardContent(
    private val snapshot: app.lorsaza.calendar.core.Snapshot,
    private val cached: app.lorsaza.calendar.core.WeatherForecast?,
    private val compact: Boolean,
    private val prefs: CalendarPresentationPolicy.Resolved,
    private val state: CalendarState,
    private val raw: app.lorsaza.calendar.core.WeatherForecast?,
    private val model: CalendarModel,
    private val onSettings: () -> Unit,
    private val nowState: MutableState<Long>,
    private val uri: UriHandler,
    private val context: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(calendarText("Weather"), style = MaterialTheme.typography.titleLarge)
        Text(
            snapshot.household.weatherPlace?.let { "${it.name}, ${it.country}" } ?: calendarText("Choose a city for your family’s weather."),
        )
        // The displayed data comes only from cached, while raw is read only for its error code
        // when nothing can be shown.
        val forecast = cached
        val current = forecast?.current
        // Both the forecast and its current block are required; when there is no place, neither
        // branch runs and only the header prompt appears.
        if (forecast != null && current != null) {
            Text(
                calendarWeatherCardTemperature(prefs, current.temperatureC),
                style = MaterialTheme.typography.headlineLarge,
            )
            Text(calendarText(CalendarPresentationPolicy.weatherCondition(current.weatherCode)))
            if (!compact) {
                Text(
                    calendarText(
                        "Feels like {0}",
                        listOf(calendarWeatherCardTemperature(prefs, current.apparentC)),
                    ),
                )
                // The same distanceUnit test picks the converted wind value and its label, so
                // "imperial" gives mph and any other value gives km/h.
                Text(
                    calendarText(
                        "Wind {0} {1}",
                        listOf(
                            calendarWeatherCardNumber(
                                prefs,
                                CalendarPresentationPolicy.wind(
                                    current.windKmh,
                                    prefs.values.distanceUnit,
                                ),
                            ),
                            if (prefs.values.distanceUnit == "imperial") "mph" else "km/h",
                        ),
                    ),
                )
            }
            // Compact mode keeps only the first day. Rain shows 2 decimals with " in" for imperial
            // and 1 decimal with " mm" otherwise, and day.date must be an ISO date or parsing
            // throws.
            forecast.days.let { days -> if (compact) days.take(1) else days }.forEach { day ->
                Text(
                    "${LocalDate.parse(day.date).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(prefs.locale)))} · ${calendarWeatherCardTemperature(prefs, day.minimumC)} / ${calendarWeatherCardTemperature(prefs, day.maximumC)} · ${calendarWeatherCardNumber(prefs, CalendarPresentationPolicy.rain(day.precipitationMM, prefs.values.distanceUnit), if (prefs.values.distanceUnit == "imperial") 2 else 1)}${if (prefs.values.distanceUnit == "imperial") " in" else " mm"}",
                )
            }
            // Weather fetched less than 15 minutes ago while online counts as fresh; an unparsable timestamp counts as stale.
            val fresh = !state.offline && forecast.status == "ready" && runCatching { nowState.value - Instant.parse(forecast.fetchedAt).toEpochMilli() < 15 * 60 * 1000L }.getOrDefault(false)
            // For example, a ready forecast fetched 10 minutes ago while online hides this notice,
            // but one fetched 20 minutes ago shows it.
            if (!fresh) Text(calendarText("Showing saved weather · refresh when connected"))
        } else if (snapshot.household.weatherPlace != null) {
            Text(
                if (raw?.errorCode == "not_configured") {
                    calendarText("Weather service is not connected yet.")
                } else {
                    calendarText("Weather is unavailable. Try again when connected.")
                },
            )
        }

        // The lambda is remembered per model, so the button gets the same instance across
        // recompositions until the model changes.
        val onRefresh = remember(model) { { model.refreshWeather() } }
        // Refresh is blocked while offline or while another operation is busy.
        TextButton(onClick = onRefresh, enabled = !state.offline && !state.busy) { Text(calendarText("Refresh")) }
        TextButton(onClick = onSettings) { Text(calendarText("Settings")) }
        FlowRow { CalendarWeatherCardLinks(uri, context) }
    }
}
