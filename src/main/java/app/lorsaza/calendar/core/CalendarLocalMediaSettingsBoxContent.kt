/*
 * Lays out a media-settings editor and a live preview of the first playable record, side by side
 * or stacked depending on the box's width. The editor writes every change into draftState and the
 * preview renders from it, so edits show in the preview at once. The editor reports its validity
 * into validState and takes resetKeyState's value as its reset key. All three states come from the
 * caller, so whoever holds them sees what is written here. CalendarLocalMediaSettings, the display's
 * "Screensaver" settings panel, holds them and saves, discards or cleans up through the manager.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** This display's own photo settings: the editor with its preview, then Save, Discard and Clean up. */
@Composable
fun CalendarLocalMediaSettings(manager: CalendarMediaManager, snapshot: Snapshot?, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    val draft = remember { mutableStateOf(manager.playbackSettings) }
    val baseline = remember { mutableStateOf(manager.playbackSettings) }
    val valid = remember { mutableStateOf(true) }
    val reset = remember { mutableIntStateOf(0) }
    val saving = remember { mutableStateOf(false) }
    val leaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        error.value?.let { Text(calendarMediaError(it), color = CalendarDesign.errorText) }
        BoxWithConstraints { CalendarLocalMediaSettingsBoxContent(manager.playable(snapshot), draft, manager, valid, reset) }
        Row {
            CalendarLocalMediaSettingsSaveButton(scope, manager, draft, baseline, close, saving, leaving, error, valid)
            TextButton({ scope.launch { CalendarLocalMediaSettingsDiscard(manager, draft, baseline)(this); reset.intValue++ } }, enabled = !saving.value) { Text(calendarText("Discard")) }
            TextButton({ scope.launch { runCatching { CalendarLocalMediaSettingsCleanUp(manager)(this) } } }, enabled = !saving.value) { Text(calendarText("Clean up")) }
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.CalendarLocalMediaSettingsBoxContent(
    playable: List<CalendarRecord>,
    draftState: MutableState<MediaSettings>,
    manager: CalendarMediaManager,
    validState: MutableState<Boolean>,
    resetKeyState: MutableIntState,
) {
    // Wide layouts show the preview beside the editor; narrow ones stack them.
    if (maxWidth >= 720.dp) {
        // The 0.80 and 1.20 weights split the space left after the 20dp gap 40:60, so at exactly
        // 720dp the preview gets 280dp and the editor 420dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With an empty list no preview column is drawn, and the editor, as the only weighted
            // child, fills the whole row.
            playable.firstOrNull()?.let { preview ->
                Column(
                    modifier = Modifier.weight(0.80f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    CalendarMediaSettingsPreview(
                        manager = manager,
                        item = preview,
                        settings = draftState.value,
                    )
                    Text(calendarText("Preview"), color = CalendarDesign.muted)
                }
            }
            CalendarMediaSettingsEditor(
                settings = draftState.value,
                onSettingsChange = { draftState.value = it },
                modifier = Modifier.weight(1.20f),
                onValidChange = { validState.value = it },
                resetKey = resetKeyState.value,
            )
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            playable.firstOrNull()?.let { preview ->
                CalendarMediaSettingsPreview(
                    manager = manager,
                    item = preview,
                    settings = draftState.value,
                )
            }
            // This uses the same states as the wide branch, so the draft and validity stay with
            // the caller when the width crosses 720dp.
            CalendarMediaSettingsEditor(
                settings = draftState.value,
                onSettingsChange = { draftState.value = it },
                onValidChange = { validState.value = it },
                resetKey = resetKeyState.value,
            )
        }
    }
}
