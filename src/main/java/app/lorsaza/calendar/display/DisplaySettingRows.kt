/*
 * The rows of the display's settings screen (an action, a choice, a toggle, the family's members)
 * and the helpers its groups call: editing the draft, saving it, running a hardware operation and
 * opening a link.
 */
package app.lorsaza.calendar.display

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarDisplayHardware
import app.lorsaza.calendar.core.CalendarHardwareState
import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarReferenceIcon
import app.lorsaza.calendar.core.DeviceConfiguration
import app.lorsaza.calendar.core.DisplayConfigurationAction
import app.lorsaza.calendar.core.DisplayState
import app.lorsaza.calendar.core.Snapshot
import app.lorsaza.calendar.core.calendarText
import app.lorsaza.calendar.core.loadNetworks
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// The request identity of the settings version a draft starts from.
internal val DisplayState.revision: String get() = "settings-$settingsVersion"

/**
 * A full-width tappable card with an optional icon and an optional second line under the title.
 * When disabled, the card ignores taps and the title turns muted.
 */
@Composable
internal fun DisplaySettingAction(title: String, value: String? = null, enabled: Boolean = true, icon: String? = null, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(onClick, modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled, shape = RoundedCornerShape(12.dp), color = CalendarDesign.paleBlue) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            icon?.let { CalendarReferenceIcon(it, 22) }
            // Weight 1 makes the text column take all the width the icon leaves, so long titles
            // wrap rather than push the row wider.
            Column(Modifier.weight(1f)) {
                Text(title, color = if (enabled) CalendarDesign.ink else CalendarDesign.muted, fontWeight = FontWeight.Medium)
                value?.let { Text(it, color = CalendarDesign.muted) }
            }
        }
    }
}

/**
 * Shows one chip per option pair of key and label. A chip is drawn selected when its key equals
 * selected, so no chip is selected if selected matches no key.
 */
@Composable
internal fun DisplaySettingChoice(title: String, selected: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(title, color = CalendarDesign.ink, fontWeight = FontWeight.Medium)
        // The chips scroll sideways instead of wrapping, so any number of options stays on one
        // line.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // onSelect receives the key, not the label. The test tag also uses the key, so tags
            // stay the same whatever the label says.
            options.forEach { (key, label) -> FilterChip(key == selected, { onSelect(key) }, { Text(label) }, Modifier.testTag("calendar.display.choice.$key")) }
        }
    }
}

// The title is translated here; onOpen, when given, makes the row's text open the matching panel.
@Composable
internal fun DisplaySettingToggle(title: String, checked: Boolean, enabled: Boolean = true, onOpen: (() -> Unit)? = null, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
        // This surface is only clickable when onOpen is given; without it, tapping the text does
        // nothing and only the switch reacts.
        Surface(onClick = { onOpen?.invoke() }, modifier = Modifier.weight(1f), enabled = onOpen != null, color = CalendarDesign.canvas) {
            Text(calendarText(title), color = if (enabled) CalendarDesign.ink else CalendarDesign.muted, fontWeight = FontWeight.Medium)
        }
        // The tag is built from the untranslated title, so it does not change with the display
        // language.
        Switch(checked, onChange, Modifier.testTag("calendar.display.toggle.$title"), enabled = enabled)
    }
}

/**
 * Lists the household's current members as read-only rows: each row is disabled and its click
 * handler is empty.
 */
@Composable
internal fun DisplayFamilyMembers(snapshot: Snapshot, householdId: String) {
    // A member is listed only if it belongs to householdId and its revokedAt is null.
    snapshot.members.filter { it.householdId == householdId && it.revokedAt == null }.forEach { member ->
        DisplaySettingAction(member.name, calendarText(if (member.child) "Child profile" else "Adult"), enabled = false, icon = "person") {}
    }
}

// A changed draft is a new request; any earlier error no longer applies.
internal fun update(draft: MutableState<DeviceConfiguration>, request: MutableState<String>, error: MutableState<String>, next: DeviceConfiguration) {
    draft.value = next
    // saveDraft sends whatever id is current. Saving the same draft again reuses the id, while any
    // edit through update gets a fresh one.
    request.value = UUID.randomUUID().toString()
    error.value = ""
}

// Sends the draft's changed fields against the baseline's settings version; once saved, the draft is the baseline.
internal fun saveDraft(model: CalendarModel, draft: MutableState<DeviceConfiguration>, baseline: MutableState<DisplayState>, request: MutableState<String>, error: MutableState<String>) {
    val before = model.json.encodeToJsonElement(DeviceConfiguration.serializer(), baseline.value.configuration) as JsonObject
    val after = model.json.encodeToJsonElement(DeviceConfiguration.serializer(), draft.value) as JsonObject
    // Only keys whose encoded value differs from the baseline are sent. For example, a baseline of
    // {a:1,b:2} and a draft of {a:1,b:3} send {b:3}.
    val changed = JsonObject(after.filter { (key, value) -> before[key] != value })
    // The draft is captured now because the callback may run later, after further edits. The
    // baseline then takes this snapshot rather than the newer draft.
    val saved = draft.value
    error.value = ""
    model.saveDisplayConfiguration(DisplayConfigurationAction.Appearance, changed, baseline.value.settingsVersion, request.value) {
        // Bumping settingsVersion by one locally means the next save is sent against the new
        // version, and revision changes with it.
        baseline.value = baseline.value.copy(configuration = saved, settingsVersion = baseline.value.settingsVersion + 1)
    }
}

// Runs a hardware operation on scope, then reads the device's Wi-Fi, automatic time and zone again.
internal fun operate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    wifi: MutableState<Boolean>,
    automaticTime: MutableState<Boolean>,
    zone: MutableState<String>,
    block: suspend () -> Unit,
) {
    // busy is true for the whole operation. The finally block resets it and refreshes the three
    // readings whether the block succeeds, fails or is cancelled.
    scope.launch {
        busy.value = true
        error.value = ""
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine still ends as cancelled instead of being
            // reported as a hardware error. The finally block runs either way.
            throw cancelled
        } catch (failure: Exception) {
            // A failure without a message falls back to a generic text. Either text goes through
            // calendarText.
            error.value = calendarText(failure.message ?: "Hardware operation failed")
        } finally {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            // Any missing link (no service, no active network or no capabilities) makes the
            // comparison with true come out false, so wifi reads as off.
            wifi.value = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            // If the global setting cannot be read, the default of 1 counts as automatic time.
            automaticTime.value = Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 1) == 1
            zone.value = TimeZone.getDefault().id
            busy.value = false
        }
    }
}

/**
 * Reuses operate, so the Wi-Fi, automatic time and zone readings are refreshed even when no
 * network list is loaded.
 */
internal fun refreshNetworkStatus(
    context: Context,
    wifi: MutableState<Boolean>,
    automaticTime: MutableState<Boolean>,
    zone: MutableState<String>,
    hardwareState: State<CalendarHardwareState>,
    hardware: CalendarDisplayHardware,
    networks: MutableState<List<String>>,
    connected: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) = operate(scope, busy, error, context, wifi, automaticTime, zone) {
    // Networks are only listed when the hardware reports Wi-Fi capability.
    if (hardwareState.value.capabilities.wifi) loadNetworks(hardware, networks, connected)
}

// Device permissions, parent protection and clean-up are managed from a parent's phone.
internal fun management(current: DisplayState, context: Context, error: MutableState<String>, section: String, sub: String? = null) {
    // Nothing is opened here. Only the error text is set, with the household's name filled into
    // the placeholder.
    error.value = calendarText("A parent manages this from the Lorsaza app on their phone ({0}).", listOf(current.householdName))
}

internal fun open(context: Context, error: MutableState<String>, intent: Intent) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // A missing handler becomes a message on the screen instead of a crash. Other exceptions
        // are not caught here.
        error.value = calendarText("No app on this display can open the link.")
    }
}
