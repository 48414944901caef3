/*
 * Adds two text buttons inside a flow row to credit the weather card's data sources. Each click
 * passes the same UriHandler and Context to calendarWeatherCardOpenSource along with that source's
 * address. The buttons appear in declaration order, and the flow row wraps them when space runs
 * out.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

@Composable
internal fun FlowRowScope.CalendarWeatherCardLinks(
    uri: UriHandler,
    context: Context,
) {
    // Credits the weather forecast provider. Its label goes through calendarText before
    // display.
    TextButton(
        onClick = { calendarWeatherCardOpenSource(uri, context, "https://open-meteo.com/") },
        content = {
            Text(calendarText("Open-Meteo weather data"))
        },
    )
    // Credits the place-name provider and is placed after the weather credit.
    TextButton(
        onClick = { calendarWeatherCardOpenSource(uri, context, "https://www.geonames.org/") },
        content = {
            Text(calendarText("GeoNames community data"))
        },
    )
}
