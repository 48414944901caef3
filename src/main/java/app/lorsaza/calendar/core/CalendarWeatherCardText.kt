/*
 * The weather card's host on the phone, its numbers in the household's units and locale, and the
 * opening of a data source's page.
 */
package app.lorsaza.calendar.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

// 21.4 °C reads "21°C", or "71°F" with the fahrenheit unit.
internal fun calendarWeatherCardTemperature(prefs: CalendarPresentationPolicy.Resolved, celsius: Double): String =
    CalendarPresentationPolicy.number(CalendarPresentationPolicy.temperature(celsius, prefs.values.temperatureUnit), prefs.locale, 0) +
        if (prefs.values.temperatureUnit == "fahrenheit") "°F" else "°C"

internal fun calendarWeatherCardNumber(prefs: CalendarPresentationPolicy.Resolved, value: Double, decimals: Int = 0): String =
    CalendarPresentationPolicy.number(value, prefs.locale, decimals)

// The composition's UriHandler opens the page; without a browser behind it the context does.
internal fun calendarWeatherCardOpenSource(uri: UriHandler, context: Context, url: String) {
    runCatching { uri.openUri(url) }.onFailure {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

// The household's weather card on the phone (a display's on its own screen); its freshness is
// judged against the clock of the last forecast change.
@Composable
fun CalendarWeatherCard(model: CalendarModel, state: CalendarState, onSettings: () -> Unit) {
    val snapshot = state.snapshot ?: return
    val cached = model.replica?.weather
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(cached, model.latestWeather) { now.value = System.currentTimeMillis() }
    val card = CalendarWeatherCardContent(snapshot, cached, false, LocalCalendarPresentation.current, state, model.latestWeather, model,
        onSettings, now, LocalUriHandler.current, LocalContext.current)
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) { with(card) { invoke() } } }
}
