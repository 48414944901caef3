/*
 * The household's presentation, which every display without its own settings follows (week
 * start, clock, weather units), and the city of the family's weather. Saving needs the parent
 * unlock; while locked, the weather button leads to Family to unlock.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows two cards for the current household: presentation choices kept as a local draft until
 * saved, and a weather city picked from the model's search results. The draft values and the
 * picked city live in remembered state keyed to the household and its saved data, so a change on
 * the model's side replaces any unsaved edits. Saving sends the version that the draft started
 * from. The Save button and the city button both stay disabled while the model is busy.
 */
@Composable
fun CalendarPresentationSettings(model: CalendarModel, state: CalendarState, openFamily: () -> Unit) {
    // Nothing is drawn until the snapshot has a household.
    val household = state.snapshot?.household ?: return
    val unlocked = model.parentUnlocked
    // A household without a presentation starts from the defaults at version 0, and that version
    // goes with the first save.
    val saved = household.presentation ?: PresentationState(0, CalendarPresentationPolicy.defaults)
    // The draft restarts whenever the saved presentation changes.
    var values by remember(household.id, saved) { mutableStateOf(saved.values) }
    // The search text restarts only when the household changes, so saving does not clear it.
    var search by remember(household.id) { mutableStateOf("") }
    // The picked city restarts when the saved weather place changes, so it starts as the saved
    // city.
    var place by remember(household.id, household.weatherPlace) { mutableStateOf(household.weatherPlace) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(calendarText("Display"), style = MaterialTheme.typography.titleLarge)
            Choices(listOf("auto" to "Language default", "monday" to "Monday", "sunday" to "Sunday", "saturday" to "Saturday"), values.weekStart, unlocked) { values = values.copy(weekStart = it) }
            Choices(listOf("auto" to "Language default", "12h" to "12-hour", "24h" to "24-hour"), values.timeFormat, unlocked) { values = values.copy(timeFormat = it) }
            Text(calendarText("Weather units"))
            Choices(listOf("celsius" to "Celsius", "fahrenheit" to "Fahrenheit"), values.temperatureUnit, unlocked) { values = values.copy(temperatureUnit = it) }
            Choices(listOf("metric" to "Metric", "imperial" to "Imperial"), values.distanceUnit, unlocked) { values = values.copy(distanceUnit = it) }
            // Save needs the unlock, an idle model and a draft that differs from the saved values,
            // so an unchanged draft cannot be sent.
            Button(onClick = { model.savePresentation(saved.version, values) }, enabled = unlocked && !state.busy && values != saved.values) {
                Text(calendarText("Save"))
            }
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(calendarText("Weather"), style = MaterialTheme.typography.titleLarge)
            Text(calendarText("Choose a city for your family’s weather."))
            household.weatherPlace?.let { Row { with(CalendarPresentationSettingsPlaceLabel(it)) { invoke() } } }
            CalendarTextField(search, { search = it }, calendarText("City"), keyboardOptions = CalendarFieldKeyboard.search)
            OutlinedButton(onClick = { model.searchWeatherPlaces(search) }, enabled = !state.busy && search.isNotBlank()) { Text(calendarText("Search")) }
            // The chip whose place equals the picked one shows as selected, and tapping a chip
            // only changes the draft.
            model.weatherPlaces.forEach { found ->
                FilterChip(place == found, { place = found }, { Row { with(CalendarPresentationSettingsPlaceLabel(found)) { invoke() } } })
            }
            // While locked this button is enabled without a picked city and opens Family. While
            // unlocked it needs a picked city that differs from the saved one and saves it with
            // settingsVersion.
            Button(
                onClick = { if (unlocked) model.setWeatherPlace(household.settingsVersion, place) else openFamily() },
                enabled = !state.busy && (!unlocked || (place != null && place != household.weatherPlace)),
            ) { with(CalendarPresentationSettingsUnlockLabel(model)) { invoke() } }
        }
    }
}

/**
 * One chip per value and label pair, with the label translated. The chip whose value equals
 * selected shows as selected.
 */
@Composable
private fun Choices(options: List<Pair<String, String>>, selected: String, enabled: Boolean, onSelect: (String) -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (option, label) -> FilterChip(selected == option, { onSelect(option) }, { Text(calendarText(label)) }, enabled = enabled) }
    }
