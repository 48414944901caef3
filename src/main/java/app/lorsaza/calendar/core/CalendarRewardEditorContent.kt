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
                ) {  }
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
        if (!parent) TextButton({ model.saveDraft(snapshot.household.id, rewardDraft(id, saved, newId, base, title, description, cost)); onParent() }) {  }
        // Two separate error sources can show at once: the local error holder and the model
        // state's error.
        if (error.value.isNotBlank()) Text(calendarText(error.value), color = MaterialTheme.colorScheme.error)
        state.error?.let { Text(calendarText(it), color = MaterialTheme.colorScheme.error) }
        TextButton({ keepDraft(model, snapshot, saved, id, newId, base, title, description, cost, onDismiss) }) {  }
        // Archiving is offered only for an existing record and is enabled only for a parent when
        // nothing is busy, changed or pending. It only sets archive to true.
        if (record != null) TextButton(
            { archive.value = true },
            enabled = parent && !state.busy && !changed && !pending,
        ) {  }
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
    model.saveDraft(snapshot.household.id, rewardDraft(id, draft, newId, base, title, description, cost))
    onDismiss()
}

/**
 * For id "new" the fourth argument is newId and no base is passed. Otherwise it is saved.status
 * and base.value is added, so a reload changes what is saved.
 */
private fun rewardDraft(
    id: String,
    saved: CalendarDraft,
    newId: String,
    base: MutableState<CalendarRecord?>,
    title: MutableState<String>,
    description: MutableState<String>,
    cost: MutableState<String>,
) =
    if (id == "new") CalendarDraft(id, saved.kind, saved.member, newId, title.value, description.value, cost.value)
    else CalendarDraft(id, saved.kind, saved.member, saved.status, title.value, description.value, cost.value, base.value)
