/*
 * Provides the Compose screens and helpers that connect calendar settings to the display hardware
 * object returned by CalendarDisplayHardware.get. CalendarHardwareWindow attaches that hardware to
 * a dialog's window, and CalendarHardwareSync carries brightness between the model's display
 * snapshot and the hardware state in both directions. CalendarBrightnessSettings and
 * CalendarHardwareSettings turn the shared hardware state flow into controls. Their button actions
 * run as coroutines through perform, which tracks busy and error state for each screen.
 * shareCalendarHardwareDiagnostics writes a JSON report to the cache and offers it through a share
 * chooser.
 */
package app.lorsaza.calendar.core

import android.app.DatePickerDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Attaches the display hardware to the hosting dialog window while it is composed. */
@Composable
fun CalendarHardwareWindow() {
  val context = LocalContext.current
  // Returning before the DisposableEffect means nothing is attached or detached on contexts where
  // the hardware does not apply.
  if (!CalendarDisplayHardware.applicable(context)) return
  // The window is null when this composable is not hosted directly inside a dialog, and then no
  // overlay is attached.
  val window = (LocalView.current.parent as? DialogWindowProvider)?.window

  if (window != null) CalendarEventDialogWindow()

  // The effect is keyed on the window, so a new window first detaches the old overlay and then
  // attaches again.
  DisposableEffect(window) {
    // attach returns a detach function, which is kept so that onDispose can undo exactly this
    // attachment.
    val overlay = window?.let { CalendarDisplayHardware.get(context).attach(it) }
    onDispose {
      // Detach once the dialog subtree has left composition.
      overlay?.invoke()
    }
  }
}

@Composable
fun CalendarHardwareSync(model: CalendarModel) {
  val context = LocalContext.current
  val hardware = CalendarDisplayHardware.get(context)
  val hardwareState by hardware.state.collectAsState()
  val calendarState by model.state.collectAsState()
  val snapshot = model.displayState
  // The effect restarts whenever the model's settings version or brightness changes, so the
  // hardware always learns about the latest remote value.
  LaunchedEffect(snapshot?.settingsVersion, snapshot?.configuration?.brightness) {
    snapshot?.let {
      hardware.observeRemote(it.configuration.brightness.toInt(), it.settingsVersion)
    }
  }
  // Any change in these keys cancels the previous upload attempt and evaluates the guard again
  // with the current values.
  LaunchedEffect(
    snapshot?.id,
    snapshot?.settingsVersion,
    hardwareState.pendingCloud,
    hardwareState.conflict,
    hardwareState.operation,
    calendarState.offline,
  ) {
    // An upload happens only when a local change is still waiting, there is no conflict and the
    // device is online.
    if (snapshot == null || !hardwareState.pendingCloud || hardwareState.conflict || calendarState.offline) return@LaunchedEffect
    // The id is read before the request, so the confirmation names this request even if the
    // hardware issues a newer id in the meantime.
    val requestId = hardware.requestId
    // The expected version is the hardware's own expected cloud version, or the snapshot version
    // when that is null.
    model.updateDisplayPreferences(
      buildJsonObject { put("brightness", hardwareState.saved) },
      hardware.expectedCloudVersion ?: snapshot.settingsVersion,
      requestId,
    ) { hardware.confirmed(requestId) }
  }
}

@Composable
fun CalendarBrightnessSettings(model: CalendarModel? = null, modifier: Modifier = Modifier) {
  val context = LocalContext.current
  // remember keeps a single hardware reference for this composable instead of looking it up on
  // every recomposition.
  val hardware = remember { CalendarDisplayHardware.get(context) }
  val state by hardware.state.collectAsState()
  // Leaving the screen cancels a preview still shown, so the saved level comes back.
  DisposableEffect(hardware) { onDispose { hardware.cancelPreview() } }
  Column(
    modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // While the slider is dragged, the preview value is shown. Otherwise the saved value is shown.
    Text("Brightness {0}%".calendarText(listOf(state.preview ?: state.saved)), style = MaterialTheme.typography.titleMedium)
    // onValueChange truncates the float, so 57.8 becomes a preview of 57, within the 10 to 100
    // range.
    Slider(
      (state.preview ?: state.saved).toFloat(),
      { hardware.preview(it.toInt()) },
      Modifier.testTag("calendar.hardware.brightness").calendarDescription("Brightness"),
      valueRange = 10f..100f,
      onValueChangeFinished = {
        val latest = hardware.state.value
        hardware.commit(latest.preview ?: latest.saved, model?.displayState?.settingsVersion)
      },
    )
    // The checks run in order, so "applying" wins over any verification level.
    Text(
      when {
        state.applying -> "Applying brightness…"
        state.level == "driver" -> "Panel brightness verified by the factory driver."
        state.level == "system" -> "System brightness read back · panel validation pending."
        else -> "Window brightness only · factory control is not connected."
      }.calendarText(),
      style = MaterialTheme.typography.bodySmall,
    )
    val panel = if (state.pendingCloud) "Brightness saved locally · waiting to sync." else "Brightness is saved on this device."
    Text(panel.calendarText(), style = MaterialTheme.typography.bodySmall)
    state.error?.let { Text(it.calendarErrorText(), color = MaterialTheme.colorScheme.error) }
    if (state.conflict) {
      Text("Brightness changed elsewhere. Your local setting is kept.".calendarText(), color = MaterialTheme.colorScheme.error)
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Both conflict actions do nothing when there is no model or no display snapshot.
        TextButton({ model?.displayState?.let { hardware.useCloud(it.configuration.brightness.toInt()) } }) { Text("Use cloud brightness".calendarText()) }
        TextButton({ model?.displayState?.let { hardware.retryLocal(it.settingsVersion) } }) { Text("Retry local brightness".calendarText()) }
      }
    }
    TextButton({ hardware.retryHardware() }) { Text("Retry hardware".calendarText()) }
    TextButton({ shareCalendarHardwareDiagnostics(context, hardware) }) { Text("Export device diagnostics".calendarText()) }
  }
}

@Composable
fun CalendarHardwareSettings(kind: String) {
  val context = LocalContext.current
  val hardware = remember { CalendarDisplayHardware.get(context) }
  val state by hardware.state.collectAsState()
  val scope = rememberCoroutineScope()
  var busy by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  val networksState = remember { mutableStateOf<List<String>>(emptyList()) }
  val networks by networksState
  val wifiMessageState = remember { mutableStateOf("") }
  val wifiMessage by wifiMessageState
  val wifiNameState = remember { mutableStateOf("") }
  var wifiName by wifiNameState
  val wifiPasswordState = remember { mutableStateOf("") }
  var wifiPassword by wifiPasswordState
  // The value is kept as a minute-precision ISO string, and the pickers and labels parse it back
  // with LocalDateTime.parse.
  val offsetDateTimeState = remember { mutableStateOf(LocalDateTime.now().withSecond(0).withNano(0).toString()) }
  var offsetDateTime by offsetDateTimeState
  val zoneState = remember { mutableStateOf(ZoneId.systemDefault().id) }
  var zone by zoneState
  var volume by remember { mutableIntStateOf(hardware.volume()) }
  var datePickerDate by remember { mutableStateOf<LocalDate?>(null) }
  val presentation = LocalCalendarPresentation.current
  // Picking a date opens the time picker. Confirming it combines the date with the chosen time,
  // and either outcome clears datePickerDate so the dialog closes.
  datePickerDate?.let { date ->
    val time = LocalDateTime.parse(offsetDateTime).toLocalTime()
    CalendarTimePickerDialog("Date & time".calendarText(), time, presentation.twelve, presentation.locale, { datePickerDate = null }) { pickedTime ->
      offsetDateTime = date.atTime(pickedTime).toString()
      datePickerDate = null
    }
  }
  // The Unit key connects once each time this screen enters composition.
  LaunchedEffect(Unit) { hardware.connect() }

  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    when (kind) {
      "startup" -> {
        Text("Startup guide".calendarText(), style = MaterialTheme.typography.titleMedium)
        Text("The factory service sets Lorsaza Calendar as this device's home app.".calendarText())
        Button({ perform(scope, { busy = it }, { error = it }) { configureStartup(hardware) } }, enabled = !busy && state.capabilities.startup) { Text("Set Lorsaza Calendar as startup app".calendarText()) }
        if (!state.capabilities.startup) Text("Startup control requires factory provisioning.".calendarText())
      }
      "volume" -> {
        Text("Device speaker volume".calendarText(), style = MaterialTheme.typography.titleMedium)
        // Every slider step is sent to the hardware right away, with no separate commit.
        Slider(volume.toFloat(), { volume = it.toInt(); hardware.volume(volume) }, Modifier.calendarDescription("Device speaker volume"), valueRange = 0f..100f)
        Text("${CalendarPresentationPolicy.number(volume.toDouble(), LocalCalendarPresentation.current.locale)}%")
      }
      "wifi" -> {
        Text("Wi-Fi".calendarText(), style = MaterialTheme.typography.titleMedium)
        if (!state.capabilities.wifi) Text("Wi-Fi control requires factory provisioning.".calendarText())
        if (wifiMessage.isNotBlank()) Text(wifiMessage)
        Button({ perform(scope, { busy = it }, { error = it }) { loadNetworks(hardware, networksState, wifiMessageState) } }, enabled = !busy && state.capabilities.wifi) { Text("Scan Wi-Fi networks".calendarText()) }
        // Tapping a scanned network copies its name into the name field.
        networks.forEach { name -> TextButton({ wifiName = name }) { Text(name) } }
        CalendarTextField(wifiName, { wifiName = it }, "Network name".calendarText(), enabled = !busy)
        CalendarTextField(wifiPassword, { wifiPassword = it }, "Wi-Fi password".calendarText(), enabled = !busy, visualTransformation = PasswordVisualTransformation())
        Text("Leave the password blank only for an open network. WPA2 passwords use 8–63 characters.".calendarText(), style = MaterialTheme.typography.bodySmall)
        // The name and password are passed as state holders, so the values are read when the
        // operation runs.
        Button({ perform(scope, { busy = it }, { error = it }) { connectCalendarNetwork(hardware, wifiNameState, wifiPasswordState, wifiMessageState) } }, enabled = !busy && state.capabilities.wifi && wifiName.isNotBlank()) { Text("Save and reconnect Wi-Fi".calendarText()) }
        Text("Network scan results may be cached.".calendarText(), style = MaterialTheme.typography.bodySmall)
      }
      "clock" -> {
        Text("Date & time".calendarText(), style = MaterialTheme.typography.titleMedium)
        if (!state.capabilities.clock) Text("Clock control requires factory provisioning.".calendarText())
        OutlinedButton({ perform(scope, { busy = it }, { error = it }) { setAutomaticTime(hardware) } }, enabled = !busy && state.capabilities.clock) { Text("Use trusted network time".calendarText()) }
        OutlinedButton({
          val initial = LocalDateTime.parse(offsetDateTime)
          // Android's DatePickerDialog uses zero-based months: a monthValue of 3 is passed as 2,
          // and a returned 2 becomes 3 again.
          DatePickerDialog(context, { _, year, month, day -> datePickerDate = LocalDate.of(year, month + 1, day) }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
        }, enabled = !busy) { LocalDateTime.parse(offsetDateTime).let { Text("${CalendarPresentationPolicy.civilDate(it.toLocalDate().toString(), presentation.locale)} · ${CalendarPresentationPolicy.clock(it.hour, it.minute, presentation.twelve, presentation.locale)}") } }
        CalendarTextField(zone, { zone = it }, "Time zone".calendarText(), enabled = !busy)
        Button({ perform(scope, { busy = it }, { error = it }) { setCalendarClock(hardware, offsetDateTimeState, zoneState) } }, enabled = !busy && state.capabilities.clock) { Text("Apply date, time, and time zone".calendarText()) }
      }
    }
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    error?.let { Text(it.calendarErrorText(), color = MaterialTheme.colorScheme.error) }
  }
}

/**
 * The coroutine runs in the composition scope, so leaving the screen cancels any operation that is
 * still running.
 */
private fun perform(scope: CoroutineScope, setBusy: (Boolean) -> Unit, setError: (String?) -> Unit, operation: suspend () -> Unit) {
  scope.launch {
    setBusy(true)
    // A new attempt clears the previous error before it starts.
    setError(null)
    try { operation() } catch (error: Exception) {
      // Cancellation is rethrown so that it reaches the scope instead of appearing as an error
      // message.
      if (error is CancellationException) throw error
      setError(error.message ?: "Hardware operation failed")
    }
    finally { setBusy(false) }
  }
}

private fun shareCalendarHardwareDiagnostics(context: Context, hardware: CalendarDisplayHardware) {
  val dir = File(context.cacheDir, "calendar-diagnostics").apply { mkdirs() }
  // Old files are deleted first, so the directory holds only the newest report.
  dir.listFiles()?.forEach { it.delete() }
  val file = File(dir, "lorsaza-display-diagnostics.json")
  file.writeText(buildJsonObject {
    put("recordedAt", Instant.now().toString())
    put("model", Build.MODEL)
    put("manufacturer", Build.MANUFACTURER)
    put("sdk", Build.VERSION.SDK_INT)
    put("width", context.resources.displayMetrics.widthPixels)
    put("height", context.resources.displayMetrics.heightPixels)
    // The hardware section is whatever diagnostics() returns, nested under one key.
    put("hardware", hardware.diagnostics())
  }.toString())
  // The authority is built from the package name. FileProvider.getUriForFile throws if no provider
  // with this authority covers the file.
  val uri = FileProvider.getUriForFile(context, "${context.packageName}.calendar.diagnostics", file)
  val intent = Intent(Intent.ACTION_SEND)
    .setType("application/json")
    .putExtra(Intent.EXTRA_STREAM, uri)
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  // Setting ClipData lets the read grant reach the app chosen in the chooser, not only the chooser
  // itself.
  intent.clipData = ClipData.newRawUri("Display diagnostics", uri)
  // runCatching discards any failure to start the chooser, so the export fails silently instead of
  // crashing the screen.
  runCatching { context.startActivity(Intent.createChooser(intent, "Export device diagnostics".calendarText())) }
}
