/*
 * Hosts the media archive dialog, the parent-unlock panel and the upload destination picker.
 * CalendarMediaArchive owns the busy, error and pending-item state and passes each value down with
 * its setter to CalendarMediaArchiveDialogContent. It runs the archive job through
 * calendarMediaArchiveWork when online, saves an original through a document-creation launcher,
 * and confirms permanent deletes in a separate alert. Every job goes through the local run helper,
 * so only one runs at a time. CalendarMediaParentControls and MediaUploadDestinationPicker only
 * read their inputs and report choices through callbacks.
 */
package app.lorsaza.calendar.core

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun CalendarMediaArchive(
    manager: CalendarMediaManager,
    page: String,
    enabled: Boolean,
    close: () -> Unit,
) {
    // Jobs started from this scope are cancelled when the composable leaves the composition.
    val scope = rememberCoroutineScope()
    // These values use remember rather than rememberSaveable, so they reset when the composition
    // is recreated.
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var busy by busyState
    var error by errorState
    // A non-null trash or removingOriginal opens the confirmation alert below. When both are set,
    // trash is handled first.
    val trashState = remember { mutableStateOf<MediaTrashItem?>(null) }
    val removingOriginalState = remember { mutableStateOf<MediaOriginalItem?>(null) }
    val pendingOriginalState = remember { mutableStateOf<MediaOriginalItem?>(null) }
    var trash by trashState
    var removingOriginal by removingOriginalState
    val pendingOriginal by pendingOriginalState

    // Runs one archive job at a time, tracking busy state and reporting failures as the error text.
    fun run(work: suspend () -> Unit) = runCalendarMediaArchive(scope, busyState, errorState, work)

    // The callback reads pendingOriginal when the result arrives. A cancelled picker gives a null
    // uri and starts no job. pendingOriginal is not cleared here.
    val saveLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            val id = pendingOriginal
            if (id != null && uri != null) run {
                CalendarMediaArchiveExport(manager, id, uri)
            }
        }
    // Reruns whenever the manager, the page or the parent unlock state changes. Offline, nothing
    // runs. If another job is busy at that moment, run drops this one.
    LaunchedEffect(manager, page, manager.parentUnlocked) {
        if (!manager.offline) run {
            manager.loadMediaPage(page)
        }
    }
    CalendarDialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        CalendarMediaArchiveContent(
            enabled, manager, scope, page, close, busyState, errorState, trashState, saveLauncher,
            pendingOriginalState, removingOriginalState,
        )()
    }
    if (trash != null || removingOriginal != null) CalendarAlertDialog(
        onDismissRequest = { if (!busy) { trash = null; removingOriginal = null } },
        confirmButton = {
            Button(
                onClick = {
                    run {
                        when {
                            trash != null -> {
                                // The delegated state property cannot be smart-cast, hence
                                // requireNotNull. The value is read when the coroutine runs, not
                                // at the tap. The pending item is cleared only after the delete
                                // succeeds. On failure it stays set and the error text is shown.
                                manager.permanentlyDelete(requireNotNull(trash))
                                trash = null
                            }

                            else -> {
                                manager.permanentlyDeleteOriginal(requireNotNull(removingOriginal))
                                removingOriginal = null
                            }
                        }
                    }
                },
                enabled = !busy,
            ) { Text(calendarText(if (removingOriginal == null) "Permanently delete" else "Remove original")) }
        },
        dismissButton = {
            TextButton(
                onClick = { trash = null; removingOriginal = null },
                enabled = !busy,
            ) { Text(calendarText("Cancel")) }
        },
        title = { Text(calendarText("Delete permanently?")) },
        text = { Text(calendarText("This cannot be undone.")) },
    )
}

@Composable
fun CalendarMediaParentControls(manager: CalendarMediaManager) {
    // Display devices, and managers that are already unlocked, render nothing.
    if (manager.isDisplay || manager.parentUnlocked) return
    // Keying on manager.identity discards a typed code when the identity changes. rememberSaveable
    // keeps the code across recreation.
    var code by rememberSaveable(manager.identity) { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().background(
            CalendarDesign.palePurple, RoundedCornerShape(14.dp)
        ).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(calendarText("Parent protection"), style = MaterialTheme.typography.titleMedium)
        Text(
            calendarText("Screen settings require parent protection. Unlock in Family."), color = CalendarDesign.muted
        )
        manager.parentError?.let { Text(calendarErrorText(it), color = CalendarDesign.errorText) }
        // The code field and unlock button appear only once a challenge exists, that is, after a
        // code was requested.
        manager.parentChallenge?.let { challenge ->
            Text(calendarText("Code sent to {0}", listOf(challenge.destination)))
            CalendarTextField(
                code, { code = it.filter(Char::isDigit).take(6) },
                calendarText("Parent verification code"), keyboardOptions = CalendarFieldKeyboard.number
            )
            // The button is enabled only with exactly six digits and no parent request in flight.
            Button(
                onClick = { manager.verifyParent(code) },
                enabled = !manager.parentBusy && code.length == 6,
            ) { Text(calendarText("Unlock parent settings")) }
        }
        // The same button sends or resends a code. Its label switches while a request is in
        // progress.
        TextButton(
            onClick = manager::requestParentCode,
            enabled = !manager.parentBusy,
        ) { Text(calendarText(if (manager.parentBusy) "Sending parent code…" else "Send parent verification code")) }
    }
}

@Composable
fun MediaUploadDestinationPicker(
    devices: List<CalendarDevice>,
    albums: List<CalendarRecord>,
    close: () -> Unit,
    connect: () -> Unit,
    submit: (List<String>, String?) -> Unit,
) {
    // Every device starts selected. With no remember key, later changes to devices do not reset or
    // extend the selection.
    var selected by remember {
        mutableStateOf(devices.map { it.id }.toSet())
    }
    // A null album means the files go to the library only, which matches the first radio option.
    var album by remember { mutableStateOf<String?>(null) }
    CalendarAlertDialog(onDismissRequest = close, confirmButton = {
        Button(onClick = { submit(selected.toList(), album) }) { Text(calendarText("Upload")) }
    }, dismissButton = { TextButton(onClick = close) { Text(calendarText("Cancel")) } }, title = {}, text = {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                calendarText("Upload destination"), style = MaterialTheme.typography.titleMedium
            )
            Row(verticalAlignment = Alignment.Top) {
                RadioButton(
                    album == null, { album = null })
                Text(
                    calendarText("Library only"), Modifier.padding(top = 12.dp)
                )
            }
            albums.forEach { item ->
                Row(verticalAlignment = Alignment.Top) {
                    RadioButton(album == item.id, { album = item.id })
                    Text(
                        item.data["title"]?.jsonPrimitive?.contentOrNull ?: calendarText("Album"),
                        Modifier.padding(top = 12.dp)
                    )
                }
            }
            Text(
                calendarText("Choose calendar screens"), style = MaterialTheme.typography.titleMedium
            )
            // With no devices, the picker closes before connect is called.
            if (devices.isEmpty()) OutlinedButton(
                onClick = {
                    close()
                    connect()
                }) { Text(calendarText("Connect a family display")) }
            devices.forEach { device ->
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(
                        selected.contains(device.id), {
                            // Adding or removing builds a new set, and assigning it is what makes
                            // Compose see the change. An empty selection is still submitted as an
                            // empty list.
                            selected = if (it) {
                                selected + device.id
                            } else {
                                selected - device.id
                            }
                        })
                    Text(device.name, Modifier.padding(top = 12.dp))
                }
            }
            Text(
                calendarText("With no screen selected, files stay in your family library."),
                color = CalendarDesign.muted
            )
        }
    })
}
