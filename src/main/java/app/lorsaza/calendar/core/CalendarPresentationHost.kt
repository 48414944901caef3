/*
 * Provides the presentation that the screens below read through LocalCalendarPresentation: the
 * display's own configuration when paired, else the household's presentation values, resolved for
 * the locale. The message language follows it.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

val LocalCalendarPresentation = staticCompositionLocalOf { CalendarPresentationPolicy.resolve() }
// The same local under the lower-case name some screens read.
@get:JvmName("localCalendarPresentationAlias")
val localCalendarPresentation get() = LocalCalendarPresentation

@Composable
fun CalendarPresentationHost(model: CalendarModel, content: @Composable () -> Unit) {
    val state by model.state.collectAsState()
    val household = state.snapshot?.household
    val device = model.displayState?.configuration
    val values = household?.presentation?.values ?: CalendarPresentationPolicy.defaults
    val resolved = CalendarPresentationPolicy.resolve(
        if (device == null) values else values.copy(
            locale = device.locale,
            timeFormat = device.timeFormat,
            weekStart = device.weekStart ?: values.weekStart,
            temperatureUnit = device.temperatureUnit ?: values.temperatureUnit,
        ),
        household?.locale ?: Locale.getDefault().toLanguageTag(),
    )
    CalendarLocalization.currentLocale = resolved.locale
    CompositionLocalProvider(LocalCalendarPresentation provides resolved, content = content)
}
