/*
 * Draws the setup screen's top row: a wordmark, an optional Dates button and a Settings button.
 * Both buttons write the shared page state, and the caller's model is used only to abandon
 * pairing.
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarWordmark
import app.lorsaza.calendar.core.calendarText

@Composable
internal fun FlowRowScope.CalendarDisplayFlowContent(
    page: MutableState<String>,
    model: CalendarModel,
    skipped: MutableState<Boolean>,
) {
    CalendarWordmark(Modifier.size(144.dp, 48.dp))
    // Dates shows once setup is skipped or on the calendar or settings page, so an unskipped pair
    // page never offers it.
    if (skipped.value || page.value in setOf("calendar", "settings")) {
        // abandonDisplayPairing runs only when leaving the pair page, and always before page
        // changes.
        TextButton(onClick = { if (page.value == "pair") model.abandonDisplayPairing(); page.value = "calendar" }, modifier = Modifier.heightIn(min = 48.dp)) { Text(calendarText("Dates")) }
    }
    TextButton(onClick = { if (page.value == "pair") model.abandonDisplayPairing(); page.value = "settings" }, modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.display.setup.settings")) { Text(calendarText("Settings")) }
}
