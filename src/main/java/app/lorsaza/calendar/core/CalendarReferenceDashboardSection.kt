/*
 * Renders a compact weather panel with an icon and current temperature on top and a forecast or
 * fallback line beneath, using only an already cached forecast.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CalendarReferenceDashboardSection(
    cachedWeather: WeatherForecast?,
    snapshot: Snapshot,
    presentation: CalendarPresentationPolicy.Resolved,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon and temperature share one row, centered vertically, 8 dp apart.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CalendarReferenceIcon("weather", 34, CalendarDesign.primary)
            // Shows the generic label when the forecast or its current reading is null; the
            // number's formatting comes from calendarWeatherCardTemperature using the
            // resolved presentation.
            Text(
                text = cachedWeather?.current?.let { calendarWeatherCardTemperature(presentation, it.temperatureC) }
                    ?: calendarText("Weather"),
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
        // Reads only the first forecast day, maximum then minimum joined by " / ". Without days it
        // shows the household's weather place name, and with neither it asks the user to pick a
        // city; two lines let that prompt wrap before the ellipsis.
        Text(
            text = cachedWeather?.days?.firstOrNull()?.let { day ->
                calendarWeatherCardTemperature(presentation, day.maximumC) +
                    " / " +
                    calendarWeatherCardTemperature(presentation, day.minimumC)
            } ?: snapshot.household.weatherPlace?.name ?: calendarText("Choose a city for your family’s weather."),
            color = CalendarDesign.muted,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
