/*
 * Shows a scrollable reward editor and turns its fields into a CalendarDraft saved through the
 * model. The caller owns all the MutableState holders, and each field edit writes straight into
 * them. Every save path builds the draft with rewardDraft and stores it under the household id
 * before calling its callback. When the record has changed elsewhere, the user can reload the
 * fields from the current record, which also replaces the base that later drafts carry.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
private fun rewardEditorContent(
    record: CalendarRecord?,
    snapshot: Snapshot,
    model: CalendarModel,
    state: CalendarState,
    saved: CalendarDraft,
    parent: Boolean,
    pending: Boolean,
    newId: String,
    changed: Boolean,
    current: CalendarRecord?,
    base: MutableState<CalendarRecord?>,
    title: MutableState<String>,
    description: MutableState<String>,
    cost: MutableState<String>,
    archive: MutableState<Boolean>,
    id: String,
    error: MutableState<String>,
    onDismiss: () -> Unit,
    onParent: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The warning shows whenever changed is true, but the reload button needs a current record
        // that is not deleted.
        if (changed) {
            Text(calendarText("Changed elsewhere. Your entered fields are saved."), color = MaterialTheme.colorScheme.error)
            if (current != null && !current.deleted) {
                TextButton(
                    onClick = {
                        base.value = current
                        title.value = rewardText(current.data, "title")
                        description.value = rewardText(current.data, "description")
                        cost.value = rewardText(current.data, "cost")
                    },
                ) { Text(calendarText("Restore")) }
            }
        }
        CalendarTextField(title.value, { title.value = it }, calendarText("Reward title"),
            modifier = Modifier.fillMaxWidth().testTag("calendar.reward.title"))
        CalendarTextField(description.value, { description.value = it }, calendarText("Description"),
            modifier = Modifier.fillMaxWidth().testTag("calendar.reward.description"),
            singleLine = false)
        CalendarTextField(cost.value, { cost.value = it }, calendarText("Star cost"),
            modifier = Modifier.fillMaxWidth().testTag("calendar.reward.cost"),
            keyboardOptions = CalendarFieldKeyboard.number)
        Text(calendarText("Requests always need parent approval. Existing requests keep the title and star cost shown when requested."))
        // Only non-parents see this button. It saves the draft before calling onParent, so the
        // entered fields survive the handoff.
        if (!parent) TextButton({ model.saveDraft(snapshot.household.id, rewardEditorDraft(id, saved, newId, base, title, description, cost)); onParent() }) { Text(calendarText("Save")) }
        // Two separate error sources can show at once: the local error holder and the model
        // state's error.
        if (error.value.isNotBlank()) Text(calendarText(error.value), color = MaterialTheme.colorScheme.error)
        state.error?.let { Text(calendarText(it), color = MaterialTheme.colorScheme.error) }
        TextButton({ keepDraft(model, snapshot, saved, id, newId, base, title, description, cost, onDismiss) }) { Text(calendarText("Save draft")) }
        // Archiving is offered only for an existing record and is enabled only for a parent when
        // nothing is busy, changed or pending. It only sets archive to true.
        if (record != null) TextButton(
            { archive.value = true },
            enabled = parent && !state.busy && !changed && !pending,
        ) { Text(calendarText("Archive")) }
    }
}

/**
 * Saves before dismissing, so the draft is stored before the editor closes.
 */
private fun keepDraft(
    model: CalendarModel,
    snapshot: Snapshot,
    draft: CalendarDraft,
    id: String,
    newId: String,
    base: MutableState<CalendarRecord?>,
    title: MutableState<String>,
    description: MutableState<String>,
    cost: MutableState<String>,
    onDismiss: () -> Unit,
) {
    model.saveDraft(snapshot.household.id, rewardEditorDraft(id, draft, newId, base, title, description, cost))
    onDismiss()
}

/**
 * For id "new" the fourth argument is newId and no base is passed. Otherwise it is saved.status
 * and base.value is added, so a reload changes what is saved.
 */
internal fun rewardEditorDraft(
    id: String,
    saved: CalendarDraft,
    newId: String,
    base: MutableState<CalendarRecord?>,
    title: MutableState<String>,
    description: MutableState<String>,
    cost: MutableState<String>,
) =
    if (id == "new") CalendarDraft(id, saved.kind, null, 0L, null, rewardEditorData(title, description, cost), saved.scope, null, saved.requestId, newId, Instant.now().toString(), rewardRaw(cost))
    else CalendarDraft(id, saved.kind, base.value?.id, base.value?.revision ?: 0L, base.value, rewardEditorData(title, description, cost), saved.scope, null, saved.requestId, newId, Instant.now().toString(), rewardRaw(cost))

// The star cost as typed, so a draft keeps text that is not a number yet.
private fun rewardRaw(cost: MutableState<String>) = buildJsonObject { put("cost", cost.value) }

// A reward field as text; the star cost is a number in the data.
internal fun rewardText(data: JsonObject, key: String): String = CalendarTaskPolicy.text(data, key)

// The reward's data from the editor's fields; a cost that is not a whole number is left out.
internal fun rewardEditorData(title: MutableState<String>, description: MutableState<String>, cost: MutableState<String>): JsonObject =
    buildJsonObject {
        put("title", title.value.trim())
        put("description", description.value.trim())
        cost.value.trim().toLongOrNull()?.let { put("cost", it) }
    }

/**
 * The reward editor's window: the fields, Save for a parent and the archive confirmation. A saved
 * draft restores what was typed; a new reward gets its id once and keeps it.
 */
@Composable
fun CalendarRewardEditor(
    model: CalendarModel,
    state: CalendarState,
    record: CalendarRecord?,
    saved: CalendarDraft?,
    onParent: () -> Unit,
    onDismiss: () -> Unit,
) {
    val snapshot = state.snapshot ?: return
    val id = record?.id ?: "new"
    val draft = remember {
        saved ?: CalendarDraft(id, "reward", record?.id, record?.revision ?: 0L, record, record?.data ?: JsonObject(emptyMap()), "series", null,
            UUID.randomUUID().toString(), UUID.randomUUID().toString(), Instant.now().toString())
    }
    val newId = draft.newSeriesId
    val base = remember { mutableStateOf(draft.base) }
    val title = remember { mutableStateOf(rewardText(draft.data, "title")) }
    val description = remember { mutableStateOf(rewardText(draft.data, "description")) }
    val cost = remember { mutableStateOf(draft.raw?.let { rewardText(it, "cost") } ?: rewardText(draft.data, "cost")) }
    val archive = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val current = base.value?.let { source -> snapshot.records.firstOrNull { it.id == source.id } }
    val changed = base.value != null && current?.revision != base.value?.revision
    val pending = model.replica?.outbox?.any { it.entityId == (record?.id ?: newId) } == true
    val parent = state.user != null && snapshot.household.role in listOf("owner", "admin") &&
        model.parentExpires > System.currentTimeMillis() && !state.offline
    CalendarEditorDialog(
        customLayout = true,
        onDismissRequest = onDismiss,
        title = { Text(calendarText(if (record == null) "New reward" else "Edit reward"), style = MaterialTheme.typography.headlineSmall) },
        text = {
            rewardEditorContent(record, snapshot, model, state, draft, parent, pending, newId, changed, current, base, title,
                description, cost, archive, id, error, onDismiss, onParent)
        },
        confirmButton = {
            CalendarRewardEditorSaveButton(model, draft, onDismiss, parent, state, changed, pending, cost, title, description, error, base, id, newId)
        },
        dismissButton = { TextButton(onDismiss) { Text(calendarText("Close")) } },
    )
    if (archive.value && record != null) CalendarAlertDialog(
        onDismissRequest = { archive.value = false },
        confirmButton = {
            TextButton({ archive.value = false; model.remove(record) { model.discardDraft(id, onDismiss) } }) { Text(calendarText("Archive")) }
        },
        dismissButton = { TextButton({ archive.value = false }) { Text(calendarText("Cancel")) } },
        title = { Text(calendarText("Archive this reward?")) },
    )
}
