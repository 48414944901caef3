/*
 * Renders a card that lists a calendar replica's queued outbox operations, saved drafts and sync
 * notices, and lets the user settle each failed operation. CalendarSyncPanel reads the model's
 * replica and shows a summary. It then shows one CalendarConflict block per entity with a
 * non-pending operation, plus resume and discard rows for drafts. CalendarConflict compares the
 * replica's cloud record with a remembered copy and shows either a kind-specific explanation or a
 * field review. It then passes "retry", "copy" or "discard", with the reviewed revision and chosen
 * fields, to model.resolveIssue.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
internal fun CalendarSyncPanel(model: CalendarModel, onResume: (CalendarDraft) -> Unit) {
    // With no replica, nothing is drawn; the next line also skips the card when the outbox, drafts
    // and notices are all empty.
    val replica = model.replica ?: return
    if (replica.outbox.isEmpty() && replica.drafts.isEmpty() && replica.notices.isEmpty()) return
    val env = LocalCalendarPresentation.current
    Card(Modifier.fillMaxWidth().testTag("calendar.sync.panel")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The time zone falls back to "UTC" when the snapshot or household is missing, and the
            // label reads "Never" when no sync time is recorded.
            val checked = replica.lastSyncedAt?.let {
                CalendarPresentationPolicy.instant(
                    it,
                    replica.snapshot?.household?.timeZone ?: "UTC",
                    env,
                )
            } ?: calendarText("Never")
            Text(calendarText("Saved changes & sync"), style = MaterialTheme.typography.titleMedium)
            // The count covers the whole outbox, pending entries included, so 3 queued plus 1
            // failed shows 4.
            Text(calendarText("Last checked: {0} · {1} awaiting confirmation", listOf(checked, replica.outbox.size)))
            replica.notices.forEach { Text(calendarText(it)) }
            if (replica.notices.isNotEmpty()) TextButton(model::dismissSyncNotices) { Text(calendarText("Dismiss")) }
            // distinctBy keeps only the first non-pending operation per entityId, so two failed
            // edits to one record give a single block. key(op.id) binds the remembered state
            // inside CalendarConflict to that operation when the list shifts.
            replica.outbox.filter { it.status != "pending" }.distinctBy { it.entityId }.forEach { op ->
                key(op.id) { CalendarConflict(model, replica, op) }
            }
            // The label tries the draft's "title", then "name", then a localized kind name.
            replica.drafts.forEach { draft ->
                val title = draft.data["title"]?.jsonPrimitive?.contentOrNull
                    ?: draft.data["name"]?.jsonPrimitive?.contentOrNull
                    ?: calendarDomainText("recordKind", draft.kind)
                Text(title)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ onResume(draft) }) { Text(calendarText("Resume")) }
                    TextButton({ model.discardDraft(draft.id) }) { Text(calendarText("Discard draft")) }
                }
            }
        }
    }
}

@Composable
private fun CalendarConflict(model: CalendarModel, replica: CalendarReplica, op: LocalOperation) {
    val cloud = replica.snapshot?.records?.firstOrNull { it.id == op.entityId }
    // current is captured at first composition only, so a newer snapshot changes cloud but not
    // current. same then turns false, which blocks retry and copy until "Load latest version"
    // resets current and clears the chosen fields.
    var current by remember { mutableStateOf<CalendarRecord?>(cloud) }
    var fields by remember { mutableStateOf(mapOf<String, String>()) }
    val classification = op.method == "PATCH" && op.path.endsWith("/classification")
    // Local data prefers the request body's "data", then the optimistic record, then the base
    // record, else an empty object.
    val local = op.body["data"]?.jsonObject ?: op.optimistic?.data ?: op.base?.data ?: buildJsonObject { }
    val same = current?.revision == cloud?.revision
    // This counts every outbox entry for the entity, pending ones included.
    val localCount = replica.outbox.count { it.entityId == op.entityId }
    Text(calendarText("Review saved change"), style = MaterialTheme.typography.titleSmall)
    Text(calendarSyncIssue(op.errorCode))
    val localTitle = local["title"]?.jsonPrimitive?.contentOrNull ?: calendarDomainText("recordKind", op.kind)
    Text(calendarText("{0} local changes · {1}", listOf(localCount, localTitle)))
    if (!same) Text(calendarText("Cloud changed again. Reload before retrying."))
    OutlinedButton(
        {
            current = cloud
            fields = emptyMap()
        },
        enabled = !model.state.value.busy,
    ) { Text(calendarText("Load latest version")) }
    // Reward operations and collaboration batches never show the deleted notice, since retrying
    // them does not depend on a cloud record.
    if (current == null && !CalendarRewardPolicy.isOperation(op.kind) && op.kind != "collaborationBatch") {
        Text(calendarText("The cloud item was deleted or is unavailable. An allowed draft can be saved as a new item."))
    }
    when {
        // Branch order matters: a batch or reward operation never reaches the classification, task
        // or field-review branches, whatever its path.
        op.kind == "collaborationBatch" ->
            Text(calendarText("Open Lists or Meals and review the saved batch with a fresh preview. Its identity and inputs have been kept."))
        CalendarRewardPolicy.isOperation(op.kind) -> {
            Text(calendarText("Saved reward or star action. Retrying keeps its saved identity and requires server confirmation."))
            Text(
                op.body["reason"]?.jsonPrimitive?.contentOrNull
                    ?: op.body["note"]?.jsonPrimitive?.contentOrNull
                    ?: "",
            )
        }
        classification -> {
            val mode = op.body["mode"]?.jsonPrimitive?.content
            // Automatic mode shows a fixed label; otherwise the category is resolved from the
            // optimistic record and is empty when there is none.
            val category = if (mode == "automatic") calendarText("Automatic classification")
                else op.optimistic?.let {
                    CalendarCategoryPolicy.resolve(
                        it,
                        op.body["recurrenceDate"]?.jsonPrimitive?.contentOrNull,
                        replica.snapshot?.records ?: emptyList(),
                        LocalCalendarPresentation.current.language,
                    ).title
                }.orEmpty()
            Text("${calendarText("Calendar category")}: $category")
        }
        // Anything not matched above falls to the field review, whose onField adds or replaces a
        // single key in fields.
        op.kind == "taskOccurrence" -> {
            val action = op.body["action"]?.jsonPrimitive?.contentOrNull.orEmpty()
            Text(calendarText("Saved action: {0}. Retrying applies saved task actions to the reviewed current task and keeps its other fields.", listOf(calendarDomainText("taskAction", action))))
        }
        else -> replica.snapshot?.let { snapshot ->
            CalendarChangeReview(
                base = op.base?.data ?: buildJsonObject { },
                mine = local,
                cloud = current?.data ?: buildJsonObject { },
                snapshot = snapshot,
                choices = fields,
                choose = { key, value -> fields = fields + (key to value) },
            )
        }
    }
    // The viewer lock needs both conditions; the event lock applies only when the cloud event is
    // explicitly not editable, and classification changes ignore it.
    val viewerLocked = !model.canEditSharedDisplay && replica.snapshot?.household?.role == "viewer"
    val eventLocked = !classification && cloud?.eventInfo?.editable == false
    val writable = !viewerLocked && !eventLocked
    // Retry also needs a loaded cloud record, except for ledger actions and reward redemptions
    // posted to a "/requests" path, which can proceed without one.
    Button(
        onClick = { model.resolveIssue(op.id, current?.revision, fields, "retry") },
        enabled = !model.state.value.busy && op.kind != "collaborationBatch" && same && (current != null ||
            op.kind == "ledgerAction" || (op.kind == "rewardRedemption" && op.path.endsWith("/requests"))) && writable,
    ) {
        Text(
            calendarText(
                if (op.method == "DELETE") "Delete reviewed cloud version" else "Retry reviewed changes",
            ),
        )
    }
    // The copy option appears only for plain record edits; it ignores the event lock but is
    // disabled for viewers and for kind "item".
    if (!classification && op.kind != "taskOccurrence" && op.kind != "collaborationBatch" && !CalendarRewardPolicy.isOperation(op.kind)) {
        OutlinedButton(
            onClick = { model.resolveIssue(op.id, current?.revision, fields, "copy") },
            enabled = !model.state.value.busy && same && !viewerLocked && op.kind != "item",
        ) { Text(calendarText("Save my version as a new one")) }
    }
    // Discard is gated only by the busy flag, so it stays usable even when retry and copy are
    // locked.
    TextButton({ model.resolveIssue(op.id, current?.revision, fields, "discard") }, enabled = !model.state.value.busy) {
        Text(calendarText("Discard {0} local changes and use cloud", listOf(localCount)))
    }
}
