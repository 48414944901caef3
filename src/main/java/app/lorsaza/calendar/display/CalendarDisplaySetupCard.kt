/*
 * Shows the unpaired display's connection card: a heading, a short explanation and a Connect
 * display button. SettingsConnectionCard draws it for any connect callback; CalendarDisplaySetupCard
 * passes the shared model and page state to openPairing, which starts the pairing flow.
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarState
import app.lorsaza.calendar.core.calendarText

@Composable
internal fun ColumnScope.CalendarDisplaySetupCard(
    state: CalendarState,
    page: MutableState<String>,
    model: CalendarModel,
) {
    // The button is disabled whenever state.busy is true, so it cannot be pressed again until the
    // model clears busy.
    SettingsConnectionCard(onConnect = { openPairing(model, page) }, enabled = !state.busy)
}

@Composable
internal fun ColumnScope.SettingsConnectionCard(onConnect: () -> Unit, enabled: Boolean = true) {
    Text(calendarText("Calendar display connection"), style = MaterialTheme.typography.headlineMedium)
    Text(calendarText("Browse dates while the display is unpaired. Connect it to see your family calendar."))
    Button(onClick = onConnect, modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.display.connect"), enabled = enabled) { Text(calendarText("Connect display")) }
}
