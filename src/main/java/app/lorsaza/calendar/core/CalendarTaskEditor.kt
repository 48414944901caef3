/*
 * Shows a dialog for editing either a task template or a single task schedule, depending on
 * `kind`. It seeds its editable state once, taking the first present value from a saved draft,
 * then the `initial` JSON, then the existing record, then a default definition. Every edit updates
 * remembered state, and a debounced effect writes that state back as a `CalendarDraft`. A conflict
 * is detected by comparing the revision of the base record with the record now in the snapshot.
 * Save goes through `model.commitDraft`, Discard through `model.discardDraft`, and delete or
 * archive through `model.remove`.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.UUID

/**
 * `saved` restores an earlier draft of this editor, and `initial` prefills a new one; `onParent`
 * opens parent access when a rotation change needs an Owner or Admin.
 */
@Composable fun CalendarTaskEditor(
    model: CalendarModel, state: CalendarState, kind: String,
    record: CalendarRecord?, saved: CalendarDraft? = null,
    initial: JsonObject? = null, onParent: () -> Unit, onDismiss: () -> Unit
) {
    // With no snapshot loaded yet, the composable emits nothing at all, not even the dialog.
    val snapshot = state.snapshot ?: return
    // Today's date in the household time zone, as an ISO string such as 2024-05-01 from
    // `LocalDate.toString`, used as the start date of any default definition.
    val zone = CalendarZones.local(Instant.now(), snapshot.household.timeZone).toLocalDate().toString()
    // The only kind that gets the template layout; every other `kind` string is edited as a task
    // schedule.
    val template = kind == "taskTemplate"
    // Remembered so every autosave and the final commit or discard use the same draft id for the
    // life of this editor.
    val restoreId = remember { saved?.id ?: UUID.randomUUID().toString() }
    // The series id is also fixed once, so a restored draft keeps the series id it was first
    // given.
    val restoreSeries = remember { saved?.newSeriesId ?: UUID.randomUUID().toString() }
    // Templates wrap the definition as {name, definition}, while task schedules store the
    // definition fields directly at the top level.
    val initialData = remember {
        saved?.data
        ?: initial
        ?: record?.data
        ?: if (template) buildJsonObject { put("name", ""); put("definition", CalendarTaskPolicy.definition("", zone)) }
        else CalendarTaskPolicy.definition("", zone)
    }
    // The draft's base is preferred over `record`, so a restored draft still compares against the
    // revision it started from.
    val baseRecord = remember { mutableStateOf(saved?.base ?: record) }
    // Always holds the bare definition: for templates it is unwrapped from "definition", and it
    // falls back to a fresh default if that key is missing.
    val checkpointData = remember {
        mutableStateOf(if (template) initialData["definition"]?.jsonObject ?: CalendarTaskPolicy.definition("", zone) else initialData)
    }
    val nameState = remember { mutableStateOf(taskText(initialData, "name")) }
    val pointsState = remember {
        // Raw text from the draft wins over parsed data, so a value that failed to parse, such as
        // "abc", comes back exactly as typed.
        mutableStateOf(saved?.raw?.get("points")?.jsonPrimitive?.contentOrNull ?: taskText(checkpointData.value, "points", "0"))
    }
    // Repeat settings live in the nested "repeat" object; if it is absent, an empty object is used
    // so the defaults apply, for example "1" for interval.
    val intervalState = remember {
        mutableStateOf(saved?.raw?.get("interval")?.jsonPrimitive?.contentOrNull
            ?: taskText(checkpointData.value["repeat"]?.jsonObject ?: buildJsonObject { }, "interval", "1"))
    }
    val countState = remember {
        mutableStateOf(saved?.raw?.get("count")?.jsonPrimitive?.contentOrNull
            ?: taskText(checkpointData.value["repeat"]?.jsonObject ?: buildJsonObject { }, "count"))
    }
    val untilState = remember {
        mutableStateOf(saved?.raw?.get("until")?.jsonPrimitive?.contentOrNull
            ?: taskText(checkpointData.value["repeat"]?.jsonObject ?: buildJsonObject { }, "until"))
    }
    // An empty string means no error; the dialog shows the message only when it is not blank.
    val error = remember { mutableStateOf("") }
    val deleteState = remember { mutableStateOf(false) }
    var deleteOpen by deleteState
    val turnMenu = remember { mutableStateOf(false) }

    val currentBase = baseRecord.value
    // Looks up the latest copy of the base record in the snapshot by id.
    val currentBaseRecord = currentBase?.let { source ->
        snapshot.records.firstOrNull { record -> record.id == source.id }
    }
    // Base revision 3 against snapshot revision 4 is a conflict, and so is a base that has
    // vanished from the snapshot, because a null revision never equals the base's.
    val conflict = currentBase != null && currentBaseRecord?.revision != currentBase.revision
    // Editing an existing record is blocked while it still has queued local operations.
    val canWrite = taskWrite(model, state) && record?.let { source ->
        model.replica?.outbox?.none { operation -> operation.entityId == source.id } != false
    } != false
    // Needs a signed-in user, an owner or admin role, an unexpired parent session and an online
    // state; all four must hold.
    val canReassign = state.user != null &&
            snapshot.household.role in setOf("owner", "admin") &&
            model.parentExpires > System.currentTimeMillis() &&
            !state.offline
    val rotation = taskText(checkpointData.value, "assignment") == "rotate"
    // Turn count of the definition being edited, compared below with the published one.
    val incoming = CalendarTaskPolicy.rotationTurns(checkpointData.value)
    val published = baseRecord.value?.data?.let { value ->
        if (template) value["definition"]?.jsonObject else value
    }
    // A new record has nothing published, so its previous turn count is taken as 1.
    val previous = if (published == null) 1 else CalendarTaskPolicy.rotationTurns(published)
    val entitlement = snapshot.household.entitlement
    // Blocking applies only when a plan policy is active and that plan lacks advanced automation.
    val premiumBlocked = entitlement?.policyActive == true && !entitlement.limits.advancedAutomation
    // Example: rotating with incoming 3 and previous 1 on a limited plan is blocked; incoming 1,
    // or an unchanged count, is never blocked.
    val rotationBlocked = rotation && premiumBlocked && incoming > 1 && incoming != previous
    var reassignOpen by remember { mutableStateOf(false) }

    // Snapshots all current editor state through the editor's one draft builder; the raw text
    // fields are kept so unparsed input survives.
    fun savedDraft(): CalendarDraft = taskEditorSavedDraft(
        restoreId, kind, saved, restoreSeries, baseRecord, rotation, incoming, template,
        checkpointData, intervalState, countState, untilState, pointsState, nameState,
    )

    // Autosaves the draft shortly after each edit.
    LaunchedEffect(checkpointData.value, nameState.value, pointsState.value, intervalState.value, countState.value, untilState.value) {
        // Any change to a key restarts this effect and cancels the pending delay, so a draft is
        // written only after 180 ms without edits.
        if (!canWrite) return@LaunchedEffect
        delay(180)
        model.saveDraft(snapshot.household.id, savedDraft())
    }

    // Runs when the dialog is dismissed from outside, saving the draft immediately rather than
    // waiting for the debounce.
    fun keep() {
        model.saveDraft(snapshot.household.id, savedDraft())
        onDismiss()
    }

    // Dismissing from outside keeps the draft, while the Discard button deletes it.
    CalendarEditorDialog(
        true, onDismissRequest = { keep() },
        title = { Text(calendarText(when {
            template -> "Family task template"; record == null -> "New task"; else -> "Task schedule"
        }), style = MaterialTheme.typography.headlineSmall) },
        text = {
            CalendarTaskEditorContent(
                conflict, currentBaseRecord, template, canWrite, snapshot, rotation, incoming, premiumBlocked,
                canReassign, model, kind, saved, onParent, record, state, onDismiss, baseRecord, checkpointData,
                nameState, pointsState, intervalState, countState, untilState, turnMenu, previous, restoreId,
                restoreSeries, error, deleteState,
            )()
        },
        confirmButton = {
            Button(onClick = {
                if (template && nameState.value.isBlank()) error.value = "Enter a task name."
                else if (pointsState.value.toIntOrNull() == null) error.value = "Enter a valid number of points."
                else if (rotationBlocked) error.value = "Advanced rotation requires family premium."
                else {
                    error.value = ""
                    // Checks run in order: a blank template name, then points that are not an
                    // integer (for example "2.5"), then a blocked rotation; Save stays disabled
                    // while there is a conflict.
                    model.commitDraft(state, savedDraft(), onDismiss)
                }
            }, enabled = canWrite && !conflict) { Text(calendarText("Save")) }
        },
        dismissButton = {
            TextButton(onClick = { model.discardDraft(restoreId, onDismiss) }) { Text(calendarText("Discard")) }
        }
    )
    // On confirm, the draft is discarded and the editor closed only inside the removal callback,
    // so both happen after `model.remove` reports back.
    if (deleteOpen) CalendarAlertDialog(
        onDismissRequest = { deleteOpen = false },
        title = { Text(calendarText(if (template) "Delete template?" else "Archive this schedule?")) },
        text = { Text(calendarText("This change syncs to the whole family.")) },
        confirmButton = {
            TextButton(onClick = {
                if (record != null) model.remove(record) { model.discardDraft(restoreId, onDismiss) }
                deleteOpen = false
            }) { Text(calendarText("Confirm")) }
        },
        dismissButton = { TextButton(onClick = { deleteOpen = false }) { Text(calendarText("Cancel")) } }
    )
}
