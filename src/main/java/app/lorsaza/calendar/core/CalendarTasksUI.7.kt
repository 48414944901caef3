/*
 * Shows a task's detail dialog with its due date, status, points, checklist steps and note, the
 * status actions, an editor for one occurrence, and paged activity history. Every change goes
 * through model.taskAction as a JSON body with an "action" key. History arrives through
 * model.taskHistory callbacks, which write only while the active flag is set, and the flag is
 * cleared on dispose. Buttons are gated by write access, non-pending outbox entries, the task
 * status and a parent check.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
private fun CalendarTaskDetails(
    model: CalendarModel, state: CalendarState, record: CalendarRecord,
    onParent:() -> Unit, onClose:()
    -> Unit
) {
    // The status string decides which action groups render below, and canWrite gates every
    // mutating control.
    val data=record.data; val status=taskText(data,"status"); val canWrite=taskWrite(model,state)
    // Actions always target the current record; the occurrence editor calls taskAction with its
    // own base record instead.
    fun action(body: JsonObject) { model.taskAction(record, body) }
    // Outbox operations on this task or its series that are no longer pending block changes.
    val replicaPending=model.replica?.outbox?.any{it.status!="pending" && (it.entityId==record.id || it.entityId==taskText(data,"seriesId"))}==true
    // editing holds the record as it was when the editor opened, and null means the editor is
    // closed; its revision is later compared with the live record to detect concurrent changes.
    val note=remember{mutableStateOf("")}; val editing=remember{mutableStateOf<CalendarRecord?>(null)}
    val title=remember{mutableStateOf("")}; val due=remember{mutableStateOf("")}
    val choices=remember{mutableStateOf<List<String>>(emptyList())}; val error=remember{mutableStateOf("")}
    // active is cleared when the dialog leaves composition (next line), so history callbacks that
    // arrive late do not write state.
    val history=remember{mutableStateOf<TaskHistoryPage?>(null)}; val active=remember{mutableStateOf(true)}
    DisposableEffect(Unit){onDispose{active.value=false}}
    // Keyed on id, revision and offline, this refetches the first page whenever the record changes
    // or connectivity returns, and that replaces any extra pages already loaded; unsynced records
    // (revision 0) never fetch.
    LaunchedEffect(record.id,record.revision,state.offline){
        if(record.revision>0 && !state.offline)model.taskHistory(record){page->if(active.value)history.value=page}
    }
    // Parent rights need a signed-in user, an owner or admin household role, a parentExpires
    // timestamp still in the future (compared in epoch milliseconds) and an online state.
    val parent=state.user!=null && state.snapshot?.household?.role in listOf("owner","admin") &&
        model.parentExpires>System.currentTimeMillis() && !state.offline
    CalendarEditorDialog(
        expanded = true, onClose = onClose, title = {
                Text(
                    taskText(data,"title"), style = MaterialTheme.typography.headlineSmall
                )
            }, content = {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement =
            Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start
        ) {
            Text("${taskDate(taskText(data,"due"))} · ${calendarDomainText("taskStatus",status)}")
            // Missing or non-numeric points fall back to 0, so "abc" displays as 0.
            val points=taskText(data,"points","0").toIntOrNull() ?: 0
            Text(calendarText("✦ {0} per assigned member after confirmation",listOf(points)))
            CalendarTaskPolicy.steps(data).forEach { step->
                Row(verticalAlignment =
                    Alignment.CenterVertically) {
                    // Each step toggle is sent as its own "step" action and is editable only while
                    // the task is open, writable and free of non-pending outbox entries.
                    Checkbox(checked = CalendarTaskPolicy.flag(step,"done"),
                        onCheckedChange = { done->action(buildJsonObject{put("action","step");put("stepId",taskText(step,"id"));put("done",done)}) },
                        modifier =
                        calendarDescription(
                            Modifier, "Step {0}", listOf(taskText(step, "title"))
                        ), enabled = canWrite &&
                                !replicaPending &&
                                status=="open")
                    Text(taskText(step,"title"))
                }
            }
            if(taskText(data,"note").isNotBlank())Text(calendarTaskNote(record))
            if(canWrite && !replicaPending){
                // Complete is enabled only when every step is done; with no steps, all() is true
                // and the button is enabled. Tasks that require approval label it Submit.
                if(status=="open"){Button(onClick={action(buildJsonObject{put("action","complete")})}, enabled = CalendarTaskPolicy.steps(
                    data
                ).all{CalendarTaskPolicy.flag(it, "done")}){Text(if(CalendarTaskPolicy.flag(data,"requiresApproval"))"Submit" else "Complete")}
                    // Opening the editor copies the current title, due date and assigned members
                    // into the local fields.
                    TextButton(onClick={editing.value=record;title.value=taskText(data,"title");due.value=taskText(data,"due");choices.value=taskStrings(data,"memberIds")}){Text("Edit occurrence")}
                    TextButton(onClick={action(buildJsonObject{put("action","skip")})}){Text("Skip")}}
                // A submitted task shares one review note between approve and reject; non-parents
                // get only a route to onParent.
                if(status=="submitted"){CalendarTextField(note.value,{note.value=it},calendarText("Review note"),Modifier.fillMaxWidth());
                    if(parent){Button(onClick={action(buildJsonObject{put("action","approve");put("note",note.value)})}){Text("Approve")}; OutlinedButton(onClick={action(buildJsonObject{put("action","reject");put("note",note.value)})}){Text("Need changes")}}
                    else TextButton(onClick=onParent){Text("Ask a parent")}}
                // Undo works on submitted or completed tasks, but when approval is required only a
                // parent may undo; a non-parent looking at a completed task gets an ask-a-parent
                // link instead.
                if(status in listOf("submitted","completed")){val requiresApproval=CalendarTaskPolicy.flag(data,"requiresApproval"); TextButton(onClick={action(buildJsonObject{put("action","undo")})}, enabled = !requiresApproval || parent){Text(if(status=="completed")"Undo completion" else "Withdraw")}
                    if(requiresApproval && !parent && status=="completed")TextButton(onClick=onParent){Text("Ask a parent to undo")}}
            }
            editing.value?.let { base ->
                HorizontalDivider(); Text(calendarText("Only this dated task changes."))
                CalendarTextField(title.value,{title.value=it},calendarText("Occurrence title"),Modifier.fillMaxWidth())
                CalendarTextField(due.value,{due.value=it},calendarText("Due · YYYY-MM-DD"),Modifier.fillMaxWidth(),keyboard=CalendarFieldKeyboard.literal)
                state.snapshot?.members?.forEach { member->Row(verticalAlignment = Alignment.CenterVertically){Checkbox(member.id in choices.value,{selected->choices.value=if(selected)choices.value+member.id else choices.value-member.id});Text(member.name)}}
                // When the record gets a new revision during editing, base is stale and saving is
                // disabled until Use latest swaps in the new record; the typed field values stay
                // unchanged.
                if(base.revision != record.revision) {
                    Text(calendarText("Changed while editing. Your values are kept."), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { editing.value = record }) { Text("Use latest") }
                }
                // The trimmed title must be at most 160 characters and the due date must parse as
                // an ISO date, so a day that does not exist in its month throws. The exception
                // message, or a fallback, goes to error, and the editor closes only in the success
                // callback.
                Button(onClick={try{require(title.value.trim().length <= 160);LocalDate.parse(due.value);model.taskAction(base,buildJsonObject{put("action","edit");put("title",title.value.trim());put("due",due.value);put("memberIds",JsonArray(choices.value.map(::JsonPrimitive)))}){editing.value=null}}catch(e:Exception){error.value=e.message ?: calendarText("Choose a valid title and date.")}}, enabled = base.revision == record.revision && title.value.isNotBlank() && !replicaPending){Text("Save occurrence")}
                TextButton(onClick = { editing.value = null }) { Text("Cancel") }
            }
            // Local validation errors pass through calendarText before display, next to the
            // model's state.error.
            if(error.value.isNotBlank()) Text(calendarText(error.value), color = MaterialTheme.colorScheme.error)
            state.error?.let { Text(calendarText(it), color = MaterialTheme.colorScheme.error) }
            HorizontalDivider(); Text(calendarText("Activity"), style = MaterialTheme.typography.titleMedium)
            (if (record.revision == 0L) "Activity appears after sync." else if (state.offline) "Connect to load activity." else null)?.let { Text(calendarText(it)) }
            // System events show a localized "Calendar" actor and a localized note, while member
            // notes show as typed. A complete event whose status is still submitted reads as
            // waiting for confirmation, and times are formatted in the household time zone.
            history.value?.items?.forEach{event->Text("${if(event.actorKind=="system")calendarText("Calendar") else event.actorName} · ${if(event.action=="complete" && event.status=="submitted")calendarText("Waiting for parent confirmation") else calendarDomainText("taskActivity",event.action)} · ${CalendarPresentationPolicy.instant(event.at,state.snapshot!!.household.timeZone,localCalendarPresentation.current)}${"\n"+if(event.actorKind=="system")calendarText(event.note) else event.note}", style = MaterialTheme.typography.bodySmall)}
            // Load more appends the next page to the loaded items and adopts that page's
            // nextRevision, so the button disappears once nextRevision is null.
            history.value?.nextRevision?.let{nextRevision->TextButton(onClick={
                model.taskHistory(record,nextRevision){page->
                    if(active.value)history.value=TaskHistoryPage(
                        (history.value?.items ?: emptyList()) + page.items,
                        page.nextRevision
                    )
                }}){Text("Load more")}}
        }
    }, confirm = {}, destructive = {
                TextButton(onClick = onClose) { Text("Close") }
            })
}
