/*
 * Draws a two-pane settings screen for a calendar display: a left column of section tabs and a
 * scrolling right column whose rows depend on the selected group key. Every piece of state is
 * owned by the caller and passed in as State or MutableState holders; this class reads them while
 * composing and writes into them only from click handlers. Configuration edits go into a draft
 * that is compared with the baseline's configuration, and a Save button appears only while the two
 * differ. Most rows just set panelState to a key string so the caller can show the matching panel,
 * while hardware work runs through operate or refreshNetworkStatus on the work scope.
 */
package app.lorsaza.calendar.display

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarDisplayHardware
import app.lorsaza.calendar.core.CalendarHardwareState
import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarPresentationPolicy
import app.lorsaza.calendar.core.CalendarState
import app.lorsaza.calendar.core.CalendarZones
import app.lorsaza.calendar.core.LocalCalendarPresentation
import app.lorsaza.calendar.core.DeviceConfiguration
import app.lorsaza.calendar.core.DisplayState
import app.lorsaza.calendar.core.Snapshot
import app.lorsaza.calendar.core.calendarDescription
import app.lorsaza.calendar.core.calendarText
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

/**
 * Groups every value and holder the screen needs so that invoke can be called with a
 * BoxWithConstraintsScope. current is the DisplayState shown for stored values. When changed is
 * true and the draft differs from the baseline, a conflict banner is shown and Save stays
 * disabled.
 */
private class DisplaySettingsContent(
  private val scroll: ScrollState,
  private val sections: List<Pair<String, String>>,
  private val groupState: MutableState<String>,
  private val errorState: MutableState<String>,
  private val title: String,
  private val changed: Boolean,
  private val baselineState: MutableState<DisplayState>,
  private val current: DisplayState,
  private val draftState: MutableState<DeviceConfiguration>,
  private val requestState: MutableState<String>,
  private val panelState: MutableState<String>,
  private val work: CoroutineScope,
  private val context: Context,
  private val hardwareController: CalendarDisplayHardware,
  private val civilDate: String,
  private val clock: String,
  private val presentation: CalendarPresentationPolicy.Resolved,
  private val navigate: (String) -> Unit,
  private val model: CalendarModel,
  private val snapshot: Snapshot,
  private val appVersion: String,
  private val calendarState: CalendarState,
  private val automaticTimeState: MutableState<Boolean>,
  private val hardwareState: State<CalendarHardwareState>,
  private val hardwareBusyState: MutableState<Boolean>,
  private val wifiState: MutableState<Boolean>,
  private val systemZoneState: MutableState<String>,
  private val networksState: MutableState<List<String>>,
  private val connectedNetworkState: MutableState<String>,
  private val networkNameState: MutableState<String>
) {
  @Composable
  operator fun invoke(boxScope: BoxWithConstraintsScope) {
    // Widths under 760dp count as compact. At 720dp the tab column is 144dp and the content starts
    // 24dp in; at 800dp these become 188dp and 40dp.
    val compact = boxScope.maxWidth < 760.dp
    Row(Modifier.fillMaxSize()) {
      // The tab column remembers its own scroll state, apart from the scroll passed in for the
      // content pane, so scrolling one pane never moves the other.
      Column(
        Modifier.width(if (compact) 144.dp else 188.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(top = 74.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
      ) {
        // Each pair holds a group key, which is compared with groupState and used in the test tag,
        // and a label, which is translated for display.
        sections.forEach { (key,label) ->
          val selected = key == groupState.value
          // Picking a tab also clears errorState, so a message raised under one group does not
          // carry over to the next.
          Surface(Modifier.fillMaxWidth().testTag("calendar.display.settings.$key").selectable(selected = selected, role = Role.Tab) { groupState.value = key; errorState.value = "" }, color = Color.Transparent) {
            Text(calendarText(label), Modifier.padding(horizontal = 12.dp, vertical = 9.dp), color = if (selected) CalendarDesign.ink else CalendarDesign.muted, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium)
          }
        }
      }
      VerticalDivider(Modifier.fillMaxHeight(), color = CalendarDesign.line)
      // weight(1f) gives this pane the width left after the tab column and divider. It uses the
      // caller's ScrollState, so the scroll position lives outside this class.
      Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(scroll).padding(start = if (compact) 24.dp else 40.dp, top = 24.dp, end = 28.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The title is marked as a heading in semantics so accessibility services can treat it as
        // the screen's heading.
        Text(calendarText(title), Modifier.padding(bottom = 22.dp).semantics{heading()}, fontSize = 34.sp, fontWeight = FontWeight.Medium, lineHeight = 42.sp, color = CalendarDesign.ink)
        // Rows are capped at 480dp wide and fill less on narrower panes.
        Column(Modifier.widthIn(max = 480.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
          // The banner shows only when both conditions hold. If the draft already equals the
          // baseline configuration, no local edits can be lost, so nothing is shown.
          if (changed && draftState.value != baselineState.value.configuration) {
            Text(calendarText("Settings changed elsewhere. Your draft is kept."), color = CalendarDesign.roseText)
            // The baseline and the draft are both set from the same current value, so they compare
            // equal afterwards and the banner and Save button disappear. requestState takes
            // current.revision and any old error is cleared. The lambda is keyed on current so it
            // always captures the latest one.
            val resetDraft = remember(baselineState, current, draftState, requestState) {
              {
                baselineState.value = current
                draftState.value = current.configuration
                requestState.value = current.revision
                errorState.value = ""
              }
            }
            OutlinedButton(resetDraft){Text(calendarText("Review changes"))}
          }
          // This when has no else branch, so an unknown group key shows no rows, only the shared
          // error text and the Save logic below.
          when (groupState.value) {
            "family" -> DisplayFamilyMembers(snapshot, current.householdId)
            "general" -> {
              // The display name comes from current.configuration, the stored value, and not from
              // the draft, unlike Room just below.
              DisplaySettingAction(calendarText("Display name"), current.configuration.name, onClick = {panelState.value = "name"})
              // A null or blank room in the draft is shown as the translated word "Room".
              val room = draftState.value.room?.takeIf(String::isNotBlank) ?: calendarText("Room")
              DisplaySettingAction(calendarText("Room"), room, onClick = {panelState.value = "room"})
              DisplaySettingAction(calendarText("Time zone"), current.timeZone, modifier = Modifier.testTag("calendar.display.android-zone"), onClick = {panelState.value = "clock"})
              // The selected key is the draft locale. Each pick builds a draft copy with the new
              // locale and passes it to update together with the request and error holders.
              DisplaySettingChoice(calendarText("Language"), draftState.value.locale, listOf("system" to calendarText("Device language"), "household" to calendarText("Family language"), "en" to "English", "fr" to "Français", "de" to "Deutsch", "es" to "Español", "it" to "Italiano", "zh-CN" to "简体中文")) {
                update(draftState, requestState, errorState, draftState.value.copy(locale = it))
              }
              DisplaySettingAction(calendarText("Sound"), onClick = {panelState.value = "volume"})
              val automatic = automaticTimeState.value
              // Automatic time can be changed only when the hardware reports clock capability and
              // no hardware operation is running. The same busy flag is shared with the Wi-Fi
              // refresh.
              val clockEditable = hardwareState.value.capabilities.clock && !hardwareBusyState.value
              // The toggle runs setAutomaticTime inside operate, which receives the busy, error,
              // Wi-Fi, automatic time and zone holders alongside the block.
              DisplaySettingToggle(
                title = "Automatic time",
                checked = automatic,
                enabled = clockEditable,
                onChange = { enabled -> operate(work, hardwareBusyState, errorState, context, wifiState, automaticTimeState, systemZoneState) { hardwareController.setAutomaticTime(enabled) } },
                onOpen = {panelState.value = "clock"}
              )
              // Date and Time rows are disabled while automatic time is on. Both read the
              // automatic value captured at this composition.
              DisplaySettingAction(
                title = calendarText("Date"),
                value = civilDate,
                enabled = !automatic,
                onClick = {panelState.value = "clock"}
              )
              DisplaySettingAction(
                title = calendarText("Time"),
                value = clock,
                enabled = !automatic,
                modifier = Modifier.testTag("calendar.display.system-clock"),
                onClick = {panelState.value = "clock"}
              )
              // The switch is on when CalendarPresentationPolicy.timeFormat of the draft value
              // returns "24h". Toggling writes the literal "24h" or "12h" into a draft copy.
              DisplaySettingToggle("24-hour", CalendarPresentationPolicy.timeFormat(draftState.value.timeFormat)=="24h", onChange={update(draftState,requestState,errorState,draftState.value.copy(timeFormat=if(it) "24h" else "12h"))})
              val preview = hardwareState.value.preview
              // A live preview value wins over the saved one. With a preview of 40 and a saved
              // value of 70 the row shows 40%; with no preview it shows 70%.
              val brightness = preview?.toDouble() ?: hardwareState.value.saved
              DisplaySettingAction(calendarText("Brightness"), "${CalendarPresentationPolicy.number(brightness, presentation.locale)}%", onClick = {panelState.value = "brightness"})
              DisplaySettingAction(calendarText("Screen & rest"), onClick = {panelState.value = "rest"})
              DisplaySettingChoice(calendarText("Text size"), draftState.value.textScale, listOf("standard" to calendarText("Follow device size"), "large" to calendarText("Large text"))) {
                update(draftState,requestState,errorState,draftState.value.copy(textScale=it))
              }
              // A null orientation is shown as the "auto" choice, and picking an option stores its
              // key string.
              val orientation = draftState.value.orientation ?: "auto"
              DisplaySettingChoice(calendarText("Screen orientation"), orientation, listOf("auto" to calendarText("Automatic"), "landscape" to calendarText("Landscape"), "portrait" to calendarText("Portrait"))) {
                update(draftState,requestState,errorState,draftState.value.copy(orientation=it))
              }
            }
            "calendar" -> {
              // A null weekStart selects the "locale" option.
              val weekStart = draftState.value.weekStart ?: "locale"
              DisplaySettingChoice(calendarText("Week starts on"), weekStart, listOf("locale" to calendarText("Language default"), "monday" to calendarText("Monday"), "sunday" to calendarText("Sunday"))){
                update(draftState,requestState,errorState,draftState.value.copy(weekStart=it))
              }
              // Comparing with == true treats a null flag as off, and the same pattern is used for
              // the two hide toggles below.
              val fromToday = draftState.value.weekFromToday == true
              DisplaySettingToggle("Start week view from today",fromToday){
                update(draftState,requestState,errorState,draftState.value.copy(weekFromToday=it))
              }
              // A null weekDays is shown as 7. Option keys are plain digit strings and labels are
              // localized numbers, so a pick of "5" is stored back as 5L through toLong.
              val weekDaysText = (draftState.value.weekDays ?: 7L).toString()
              DisplaySettingChoice(calendarText("Days shown in week view"),weekDaysText,(1..7L).map{ it.toString() to CalendarPresentationPolicy.number(it, presentation.locale) }){
                update(draftState,requestState,errorState,draftState.value.copy(weekDays=it.toLong()))
              }
              val hideCompleted = draftState.value.hideCompletedLists == true
              DisplaySettingToggle("Hide completed list items",hideCompleted){
                update(draftState,requestState,errorState,draftState.value.copy(hideCompletedLists=it))
              }
              val hideRedeemed = draftState.value.hideRedeemedRewards == true
              DisplaySettingToggle("Hide redeemed rewards",hideRedeemed){
                update(draftState,requestState,errorState,draftState.value.copy(hideRedeemedRewards=it))
              }
              DisplaySettingAction(calendarText("Calendar reminders"),onClick={panelState.value = "reminders"})
              // Both of these rows call management with current, context and errorState plus key
              // strings, instead of opening a local panel.
              DisplaySettingAction(calendarText("Parent protection"),onClick={management(current,context,errorState,"family")})
              DisplaySettingAction(calendarText("Review and delete events or lists"),onClick={management(current,context,errorState,"settings","calendar-cleanup")})
              DisplaySettingAction(calendarText("Manage categories"),onClick={panelState.value = "categories"})
              // This row leaves the settings screen through navigate("connections") rather than
              // setting panelState.
              DisplaySettingAction(calendarText("External calendar sources"),onClick={navigate("connections")})
              DisplaySettingAction(calendarText("Weather units"),onClick={panelState.value = "weather"})
              DisplaySettingAction(calendarText("Dashboard widgets"),onClick={panelState.value = "dashboard"})
            }
            "photos" -> {
              // The screensaver status reads model.media.playbackSettings.enabled, so it reflects
              // the model and not the draft.
              DisplaySettingAction(calendarText("Screensaver"), calendarText(if (model.media.playbackSettings.enabled) "Screensaver is on" else "Screensaver is off")) {panelState.value = "photos"}
              DisplaySettingAction(calendarText("Slideshow")){navigate("photos")}
            }
            "connection" -> {
              // The "{0}" placeholder in the translated text is filled with current.householdName.
              DisplaySettingAction(calendarText("Calendar display connection"), calendarText("Connected to {0}", listOf(current.householdName))) {panelState.value = "connection"}
              // Tapping calls model.refresh(true). The value shown is Offline or Online depending
              // on calendarState.offline.
              DisplaySettingAction(calendarText("Retry connection"), calendarText(if (calendarState.offline) "Offline" else "Online")) {model.refresh(true)}
              DisplaySettingAction(calendarText("Device editing permissions and unpairing")) {management(current,context,errorState,"devices")}
            }
            "wifi" -> {
              Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(calendarText(if (wifiState.value) "Connected via Wi-Fi" else "Wi-Fi is not connected"), Modifier.weight(1f).testTag("calendar.display.wifi-status"), color = CalendarDesign.muted)
                // The refresh lambda is keyed only on context, hardwareState, work and
                // hardwareController. The other holders it passes are the ones captured when those
                // keys last changed.
                val refreshNetworks = remember(context, hardwareState, work, hardwareController) {
                  {
                    refreshNetworkStatus(context, wifiState, automaticTimeState, systemZoneState, hardwareState, hardwareController, networksState, connectedNetworkState, work, hardwareBusyState, errorState)
                  }
                }
                // The refresh button is disabled while busy, so a second refresh cannot start
                // while one is running.
                IconButton(refreshNetworks, Modifier.calendarDescription("Refresh network status"), enabled=!hardwareBusyState.value) {Text("↻",color=CalendarDesign.ink)}
              }
              // The connected network gets its own row first, and only when its name is not blank.
              if (connectedNetworkState.value.isNotBlank()) {
                // Selecting a network stores its name in networkNameState before opening the
                // "wifi" panel, so the panel can read which network was chosen.
                DisplaySettingAction(connectedNetworkState.value,calendarText("Connected via Wi-Fi"),icon = "wifi"){networkNameState.value = connectedNetworkState.value;panelState.value = "wifi"}
              }
              // distinct drops repeated names and the filter removes the connected one so it is
              // not listed twice. For example, ["Home","Home","Cafe"] with "Home" connected leaves
              // only "Cafe".
              networksState.value.distinct().filter{it!=connectedNetworkState.value}.forEach {network->
                DisplaySettingAction(network,null,icon = "wifi"){networkNameState.value = network;panelState.value = "wifi"}
              }
              // When the hardware lacks Wi-Fi capability, a notice is shown, but the network rows
              // above are still listed.
              if (!hardwareState.value.capabilities.wifi) Text(calendarText("Wi-Fi control requires factory provisioning."), color=CalendarDesign.muted)
              if (hardwareBusyState.value) LinearProgressIndicator(Modifier.fillMaxWidth())
              Spacer(Modifier.height(18.dp))
              // Add Wi-Fi clears networkNameState to an empty string before opening the same
              // "wifi" panel used for listed networks.
              DisplaySettingAction(calendarText("Add Wi-Fi")){networkNameState.value = "";panelState.value = "wifi"}
              DisplaySettingAction(calendarText("Reset Wi-Fi")){panelState.value = "wifi-reset"}
            }
            "more" -> {
              DisplaySettingAction(calendarText("Software update"), appVersion, onClick = {panelState.value = "updates"})
              // The help address ends with presentation.language, and the intent is handed to open
              // together with errorState.
              DisplaySettingAction(calendarText("Calendar help"), onClick = {open(context,errorState,Intent(Intent.ACTION_VIEW,Uri.parse("https://help.example/calendar/help/${presentation.language}")))})
              DisplaySettingAction(calendarText("Storage"), onClick = {panelState.value = "storage"})
              DisplaySettingAction(calendarText("About this display"), onClick = {panelState.value = "about"})
              Spacer(Modifier.height(16.dp))
              DisplaySettingAction(calendarText("Startup guide"), onClick = {panelState.value = "startup"})
              DisplaySettingAction(calendarText("Export device diagnostics"), onClick = {panelState.value = "diagnostics"})
              DisplaySettingAction(calendarText("Calendar Plus"), onClick = {panelState.value = "entitlement"})
              DisplaySettingAction(calendarText("Device editing permissions and unpairing")) {management(current,context,errorState,"devices")}
            }
          }
          // Any error text is shown below the rows of whichever group is selected.
          if (errorState.value.isNotEmpty()) Text(errorState.value, color = CalendarDesign.errorText)
          // Save appears only for the "general" and "calendar" groups, which are the ones whose
          // rows edit the draft, and only while the draft differs from the baseline configuration.
          if (groupState.value in listOf("general","calendar") && draftState.value != baselineState.value.configuration) {
            val save = remember(draftState, model, baselineState, requestState) {
              { saveDraft(model, draftState, baselineState, requestState, errorState) }
            }
            // Saving is blocked while the calendar is busy or offline, and while changed is true.
            // In a conflict the user has to press Review changes first.
            Button(save, Modifier.padding(top = 12.dp).heightIn(min=48.dp), enabled = !calendarState.busy && !calendarState.offline && !changed) {Text(calendarText("Save changes"))}
          }
        }
      }
    }
  }

}

private val displaySettingSections = listOf(
    "general" to "General", "calendar" to "Calendar", "family" to "Family", "photos" to "Photos",
    "connection" to "Connection", "wifi" to "Wi-Fi", "more" to "More",
)

/**
 * Builds the holders DisplaySettingsContent reads: the draft and its baseline from the display's
 * state, the selected group, and the device's hardware, Wi-Fi, clock and zone status. A draft
 * with no edits follows each newer state the cloud sends.
 */
@Composable
internal fun DisplaySettingsScreen(
    model: CalendarModel,
    current: DisplayState,
    snapshot: Snapshot,
    calendarState: CalendarState,
    now: Instant,
    appVersion: String,
    scroll: ScrollState,
    panelState: MutableState<String>,
    navigate: (String) -> Unit,
) {
    val context = LocalContext.current
    val presentation = LocalCalendarPresentation.current
    val hardware = remember { CalendarDisplayHardware.get(context) }
    val hardwareState = hardware.state.collectAsState()
    val group = rememberSaveable { mutableStateOf("general") }
    val error = remember { mutableStateOf("") }
    val baseline = remember { mutableStateOf(current) }
    val draft = remember { mutableStateOf(current.configuration) }
    val request = remember { mutableStateOf(current.revision) }
    LaunchedEffect(current) {
        if (draft.value == baseline.value.configuration) {
            baseline.value = current
            draft.value = current.configuration
            request.value = current.revision
        }
    }
    val work = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val wifi = remember { mutableStateOf(false) }
    val automaticTime = remember { mutableStateOf(false) }
    val zone = remember { mutableStateOf(current.timeZone) }
    val networks = remember { mutableStateOf(emptyList<String>()) }
    val connected = remember { mutableStateOf("") }
    val networkName = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { refreshNetworkStatus(context, wifi, automaticTime, zone, hardwareState, hardware, networks, connected, work, busy, error) }
    val wall = CalendarZones.local(now, current.timeZone)
    val content = DisplaySettingsContent(
        scroll, displaySettingSections, group, error, "Settings", current.settingsVersion != baseline.value.settingsVersion,
        baseline, current, draft, request, panelState, work, context, hardware,
        CalendarPresentationPolicy.civilDate(wall.toLocalDate().toString(), presentation.locale),
        CalendarPresentationPolicy.clock(wall.hour, wall.minute, presentation.twelve, presentation.locale),
        presentation, navigate, model, snapshot, appVersion, calendarState, automaticTime, hardwareState, busy, wifi, zone,
        networks, connected, networkName,
    )
    BoxWithConstraints(Modifier.fillMaxSize()) { content(this) }
}
