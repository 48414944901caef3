/*
 * The phone's screen of the household's calendar displays: pair a new display by scanning the QR
 * code it shows (CalendarScanActivity) or by typing its 8-digit code, then list the displays and
 * the pairings still waiting for the display's confirmation, rename a display or remove it.
 * Renaming and removing need the parent unlock of the Family screen. The household's presentation
 * and weather place follow below.
 */
package app.lorsaza.calendar.core

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Shows nothing at all, not even the presentation settings, until the snapshot holds a household;
 * the editing and removal panels open below the list whenever their shared selection states are
 * set.
 */
@Composable
fun CalendarDevicesUI(model: CalendarModel, state: CalendarState, openFamily: () -> Unit) {
    val household = state.snapshot?.household ?: return
    val unlocked = model.parentUnlocked
    // Only owners and admins may rename or remove displays, and any role except "viewer" may pair
    // a new one.
    val canManage = household.role in listOf("owner", "admin")
    // Every piece of local state is keyed on the household id, so switching households clears a
    // half-typed code, the name and any open editor or dialog.
    var entering by remember(household.id) { mutableStateOf(false) }
    var code by remember(household.id) { mutableStateOf("") }
    var name by remember(household.id) { mutableStateOf("") }
    val editing = remember(household.id) { mutableStateOf<ManagedDevice?>(null) }
    val removing = remember(household.id) { mutableStateOf<ManagedDevice?>(null) }
    // The scanner hands back the QR code's text: the display's pairing link or its bare code.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let { code = it; entering = true } }
    // The device list loads once per household; the refresh button below reloads it by hand.
    LaunchedEffect(household.id) { model.loadDevices() }
    Row(verticalAlignment = Alignment.CenterVertically) { with(CalendarDeviceTitleContent("devices", "Calendar displays")) { invoke() } }
    FamilyIllustrationLambda()
    if (household.role != "viewer") {
        Text(calendarText("Pair your new Calendar display, then confirm the family on the display."))
        // The scanner accepts QR codes only, runs without the beep and uses the app's own capture
        // activity; a cancelled scan leaves the code unchanged.
        Button(onClick = {
            scanner.launch(ScanOptions().setCaptureActivity(CalendarScanActivity::class.java).setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false))
        }, enabled = !state.busy) { AddGlyphLambda(); Spacer(Modifier.width(8.dp)); PairDisplayLambda(this) }
        TextButton(onClick = { entering = true }, content = EnterPairingCodeLambda)
        if (entering) {
            CalendarTextField(code, { code = it }, calendarText("Enter 8-digit pairing code"), keyboardOptions = CalendarFieldKeyboard.number)
            CalendarTextField(name, { name = it }, calendarText("Display name"))
            // Claiming needs a non-blank code and name and a connection; the callback passed to
            // claimDisplay hides the fields and empties both of them.
            Button(
                onClick = { model.claimDisplay(code, name) { entering = false; code = ""; name = "" } },
                enabled = !state.busy && !state.offline && code.isNotBlank() && name.isNotBlank(),
                content = ConfirmFamilyOnDisplayLambda,
            )
        }
    }
    TextButton(onClick = { model.loadDevices() }, enabled = !state.busy, content = RefreshDisplayStatusLambda)
    // A manager who has not yet unlocked parent protection gets a link to the Family screen,
    // because the per-device actions below need both rights.
    if (canManage && !unlocked) TextButton(onClick = openFamily, content = connectParentProtectionText)
    val listed = model.managedDevices
    // Until the first load finishes, managedDevices is null and neither list shows anything;
    // pending pairings are plain text with no actions.
    listed?.pending?.forEach { pending -> Text(pending.name + " · " + calendarText("Confirm this family on display")) }
    listed?.devices?.forEach { device ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(device.configuration.name, style = MaterialTheme.typography.titleMedium)
                CalendarDevicePresence(device.lastSeenAt, !device.online)
                // The actions content receives the editing and removing states, so choosing an
                // action fills one of them and opens the matching panel below.
                if (canManage && unlocked) FlowRow { with(CalendarDeviceActionsContent(device, editing, removing)) { invoke() } }
            }
        }
    }
    editing.value?.let { device ->
        // A newer version from the list (another phone saved meanwhile) is offered without dropping the draft.
        val current = listed?.devices?.firstOrNull { it.id == device.id }
        // The draft is remembered per device id, so if the editor holds version 3 and the list now
        // shows version 4, tapping reload swaps in version 4 while the typed name stays.
        var draft by remember(device.id) { mutableStateOf(device.configuration.name) }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(content = DisplaySettingsLabelLambda)
                CalendarTextField(draft, { draft = it }, calendarText("Display name"))
                if (current != null && current.settingsVersion != device.settingsVersion) {
                    TextButton(onClick = { editing.value = current }, content = ReloadCurrentVersionLambda)
                }
                // Saving needs the parent unlock, is blocked while the model is busy and closes
                // the editor at once, without waiting for the rename to finish.
                Button(
                    onClick = { model.renameDevice(device, draft); editing.value = null },
                    enabled = unlocked && !state.busy && draft.isNotBlank(),
                    content = SaveDisplaySettingsLabelLambda,
                )
                OutlinedButton(onClick = { editing.value = null }, content = BackLambda)
            }
        }
    }
    // The removal dialog's confirm button checks the unlock again, and both back and dismiss only
    // clear the selection.
    removing.value?.let { device ->
        CalendarAlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = { TextButton(onClick = { model.removeDevice(device); removing.value = null }, enabled = unlocked) { Text(calendarText("Remove display")) } },
            dismissButton = { TextButton(onClick = { removing.value = null }, content = BackLambda) },
            title = { Text(device.configuration.name) },
        )
    }
    // Presentation and weather settings follow for every role once a household exists.
    CalendarPresentationSettings(model, state, openFamily)
}
