/*
 * Renders one task as a card row with a completion checkbox, title, due date and status, assignee
 * names, points, step progress, a sync notice and an Open button. It reads the record's data, the
 * model's replica outbox and the state snapshot. The checkbox sends a "complete" action through
 * model.taskAction, and both the text column and the button call onOpen.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Composable
fun CalendarTaskRow(
    model: CalendarModel,
    state: CalendarState,
    record: CalendarRecord,
    onOpen: () -> Unit
) {
    val data = record.data
    val status = taskText(data, "status")
    // With no replica the outbox counts as empty, so neither conflict nor pending can be true.
    val queued = model.replica?.outbox.orEmpty()
    // A queued operation for this task (or its series) that is no longer pending needs review.
    val conflict = queued.any {
        it.status != "pending" && (it.entityId == record.id || it.entityId == taskText(data, "seriesId"))
    }
    // This matches any queued operation for the task or its series, whatever its status. Conflict
    // is checked first below, so the pending notice only shows when nothing needs review.
    val pending = queued.any { it.entityId == record.id || it.entityId == taskText(data, "seriesId") }
    val steps = CalendarTaskPolicy.steps(data)
    TaskCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = status in listOf("submitted", "completed"),
                onCheckedChange = { model.taskAction(record, buildJsonObject { put("action", "complete") }) },
                modifier = Modifier.calendarDescription("Complete task {0}", listOf(taskText(data, "title"))),
                enabled = taskWrite(model, state) && !conflict && status == "open" && steps.all { CalendarTaskPolicy.flag(it, "done") }
            )
            Column(Modifier.weight(1f).clickable(onClick = onOpen)) {
                Text(taskText(data, "title"), style = MaterialTheme.typography.titleMedium)
                Text("${taskDate(taskText(data, "due"))} · ${calendarDomainText("taskStatus", status)}", style = MaterialTheme.typography.bodySmall)
                val ids = taskStrings(data, "memberIds")
                // Each name comes from the current member list, then the name stored on the task,
                // then "Former member". An empty id list gives "Unassigned".
                Text(ids.joinToString(", ") { id -> state.snapshot?.members?.firstOrNull { it.id == id }?.name ?: data["memberNames"]?.jsonObject?.get(id)?.jsonPrimitive?.content ?: calendarText("Former member") }.ifEmpty { calendarText("Unassigned") }, style = MaterialTheme.typography.bodySmall)
            }
            // A missing or non-numeric points value shows as 0.
            val points = taskText(data, "points", "0").toDoubleOrNull() ?: 0.0
            Text("✦ ${CalendarPresentationPolicy.number(points, localCalendarPresentation.current.locale)}")
        }
        if (steps.isNotEmpty()) {
            // For example, two of three steps done reads "2 / 3 steps".
            Text(calendarText("{0} / {1} steps", listOf(steps.count { CalendarTaskPolicy.flag(it, "done") }, steps.size)), style = MaterialTheme.typography.bodySmall)
        }
        if (conflict) {
            Text(calendarText("Saved change needs review in sync."), color = MaterialTheme.colorScheme.error)
        } else if (pending) {
            Text(calendarText("Saved on this device · awaiting confirmation"), color = CalendarDesign.muted)
        }
        TextButton(onClick = onOpen, modifier = Modifier.calendarDescription("Task details {0}", listOf(taskText(data, "title")))) { Text(calendarText("Open")) }
    }
}
