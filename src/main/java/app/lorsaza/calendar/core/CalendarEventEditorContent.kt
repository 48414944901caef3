/*
 * Renders the scrollable body of the event editor's calendar-source step. It shows either the
 * integrations manager or a radio list of writable external calendars. Caller-owned MutableState
 * drives both modes: manageSources picks the mode, and proposedSource holds the chosen source id,
 * which the radios both write and read back to mark the selection.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable internal fun CalendarEventEditorContent(
    model:CalendarModel,
    state:CalendarState,
    writableExternal:List<CalendarSource>,
    proposedSource:MutableState<String>,
    manageSources:MutableState<Boolean>
) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement=Arrangement.spacedBy(8.dp), horizontalAlignment=Alignment.Start) {
        // Once the Manage calendars button sets this flag, the radio list stays hidden until the
        // caller resets it, because nothing here sets it back to false.
        if (manageSources.value) {
            CalendarIntegrationsSection(model, state)
        } else {
            if (writableExternal.isEmpty()) {
                CalendarFamilyIllustration(modifier = Modifier.fillMaxWidth().height(82.dp))
                Text(calendarText("No writable calendars"))
            }
            Text(calendarText("Only two-way calendars can receive events."), color = CalendarDesign.muted)
            // An empty source id keeps the event out of any external calendar
            CalendarEventRadio(calendarText("No external sync"), proposedSource.value.isEmpty()) { proposedSource.value = "" }
            for (source in writableExternal) {
                // Selection is an exact id match. If proposedSource holds a non-empty id that is
                // not in the list, no radio appears checked, including the no-sync one.
                CalendarEventRadio(source.name, proposedSource.value == source.id) { proposedSource.value = source.id }
            }
            TextButton(onClick = { manageSources.value = true }) { Text(calendarText("Manage calendars")) }
            // Refresh is disabled while offline or busy, so it cannot start while a refresh is
            // already running.
            TextButton(onClick = { model.refresh(true) }, enabled = !state.offline && !state.busy) { Text(calendarText("Refresh")) }
        }
    }
}
