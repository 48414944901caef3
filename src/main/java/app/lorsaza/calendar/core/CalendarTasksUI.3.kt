/*
 * Renders the task workspace for whichever tab `tabState` holds. The "Templates" tab lists
 * built-in starter chores from `CalendarTaskPolicy.templates` and the family's saved template
 * records. The "Schedules" tab lists every live task with its repeat, assignment and due date. Any
 * other tab shows tasks, either as one column per member or as a flat list that grows in pages.
 * Every edit goes through `onEdit`, which gets a record kind, an optional existing record and
 * optional prefilled JSON. Paging, template errors, the member filter and the selected task live
 * in caller-owned `MutableState` values, so they survive recomposition.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

// Content of the task workspace for the selected tab: starter and family templates,
// schedules, or the task list (as member columns in the full view).
@Composable
private fun taskBody(
    write: Boolean,
    onEdit: (String, CalendarRecord?, JsonObject?) -> Unit,
    today: String,
    snapshot: Snapshot,
    fullView: Boolean,
    memberOrder: CalendarDisplayOrder?,
    list: List<CalendarRecord>,
    visibleCountState: MutableState<Int>,
    tabState: MutableState<String>,
    templateErrorState: MutableState<String>,
    memberFilterState: MutableState<String>,
    taskOrder: CalendarDisplayOrder?,
    presentation: CalendarPresentationPolicy.Resolved,
    model: CalendarModel,
    state: CalendarState,
    selectedState: MutableState<String>,
) {
            // Only "Templates" and "Schedules" are matched by name; every other tab value falls
            // through to the task list branch.
            when (tabState.value) {
                "Templates" -> {
                    if (write) {
                        // Asks for a new "taskTemplate", with no record and no prefilled data.
                        OutlinedButton({ onEdit("taskTemplate", null, null) }) {
                            Text(calendarText("New template"))
                        }
                    }
                    // The result is remembered per `today`, so starter templates are rebuilt only
                    // when the date changes. `runCatching` turns a failure into the error text
                    // below instead of an exception during composition.
                    val templatesResult = remember(today) { runCatching { CalendarTaskPolicy.templates(today) } }
                    Text(calendarText("Starter chores"), style = MaterialTheme.typography.titleMedium)
                    // On failure `getOrNull` is null, so no starter cards are drawn and only the
                    // unavailable message appears.
                    templatesResult.getOrNull()?.forEach { (name, data) ->
                        TaskCard {
                            Text(calendarText(name), style = MaterialTheme.typography.titleMedium)
                            // The subtitle combines the number of steps from
                            // `CalendarTaskPolicy.steps` with the localized repeat frequency, for
                            // example "3 steps · weekly".
                            Text(
                                calendarText(
                                    "{0} steps · {1}",
                                    listOf(
                                        CalendarTaskPolicy.steps(data).size,
                                        calendarDomainText("frequency", taskText(data["repeat"]!!.jsonObject, "frequency")),
                                    ),
                                ),
                            )
                            if (write) {
                                // Starts a new task, prefilled from the starter template data
                                // after it passes through `builtinTaskData`.
                                TextButton({ onEdit("task", null, builtinTaskData(data)) }) {
                                    Text(calendarText("Use"))
                                }
                            }
                        }
                    }
                    templatesResult.exceptionOrNull()?.let {
                        Text(
                            calendarText("Starter templates are unavailable."),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // This message is set by a failed "Use template" click below and stays visible
                    // across recompositions.
                    val templateError = templateErrorState.value
                    if (templateError.isNotEmpty()) {
                        Text(calendarText(templateError), color = MaterialTheme.colorScheme.error)
                    }
                    Text(calendarText("Family templates"), style = MaterialTheme.typography.titleMedium)
                    // Family templates are records of kind "taskTemplate". Deleted ones are
                    // skipped.
                    snapshot.records.filter { it.kind == "taskTemplate" && !it.deleted }.forEach { record ->
                        TaskCard {
                            Text(taskText(record.data, "name"), style = MaterialTheme.typography.titleMedium)
                            if (write) {
                                TextButton({
                                    // A missing "definition" or a failing `templateDraft` is
                                    // caught here, so a broken template does not crash the click
                                    // handler. The draft is built for `today` using the ids of all
                                    // members.
                                    val result = runCatching {
                                        val definition = record.data["definition"]!!.jsonObject
                                        CalendarTaskPolicy.templateDraft(definition, today, snapshot.members.map { it.id })
                                    }
                                    // The editor opens only when the draft was built. Otherwise
                                    // the error path below runs.
                                    if (result.isSuccess) {
                                        onEdit("task", null, result.getOrNull())
                                    }
                                    result.exceptionOrNull()?.let {
                                        // If the exception has no message, a generic date hint is
                                        // stored instead. It is localized when displayed above.
                                        templateErrorState.value = it.message ?: "Review the template date."
                                    }
                                }) { Text(calendarText("Use template")) }
                                TextButton({ onEdit("taskTemplate", record, null) }) {
                                    Text(calendarText("Edit"))
                                }
                            }
                        }
                    }
                }
                "Schedules" -> {
                    Text(calendarText("Editing a schedule changes untouched future tasks. Started and completed tasks keep their instructions."))
                    // Lists every non-deleted task record as a schedule, whatever its due date or
                    // status.
                    snapshot.records.filter { it.kind == "task" && !it.deleted }.forEach { record ->
                        TaskCard {
                            Text(taskText(record.data, "title"), style = MaterialTheme.typography.titleMedium)
                            /**
                             * A task without "repeat" gets an empty object, so the frequency falls
                             * back to "none".
                             */
                            val repeat = record.data["repeat"]?.jsonObject ?: buildJsonObject { }
                            /**
                             * The three parts are joined with " · ", for example "none · together
                             * · " followed by the formatted due date.
                             */
                            Text(listOf(
                                calendarDomainText("frequency", taskText(repeat, "frequency", "none")),
                                calendarDomainText("taskAssignment", taskText(record.data, "assignment", "together")),
                                taskDate(taskText(record.data, "due")),
                            ).joinToString(" · "))
                            if (write) {
                                TextButton({ onEdit("task", record, null) }) {
                                    Text(calendarText("Edit"))
                                }
                                // Builds the shape that family templates are read with above:
                                // "name" holds the task title and "definition" holds the whole
                                // task data.
                                TextButton({ onEdit("taskTemplate", null, buildJsonObject {
                                    put("name", taskText(record.data, "title"))
                                    put("definition", record.data)
                                }) }) { Text(calendarText("Save as template")) }
                            }
                        }
                    }
                }
                else -> {
                    // Member columns need both the full view and at least one member. Otherwise
                    // the flat list is used.
                    if (fullView && snapshot.members.isNotEmpty()) {
                        val selectedMember = memberFilterState.value
                        // An empty filter value keeps all members. Otherwise only the member with
                        // the matching id remains.
                        val members = snapshot.members.filter { selectedMember.isEmpty() || it.id == selectedMember }
                        // With no `memberOrder`, columns keep the order of `snapshot.members`.
                        val orderedMembers = memberOrder?.arrange(members) { it.id } ?: members
                        // Only the first `visibleCountState` tasks are spread over the columns.
                        // The "Show more" button is not offered in full view.
                        val shown = list.take(visibleCountState.value)
                        // Tasks with no "memberIds" are collected for an extra column. A null
                        // entry marks that column, and it is added only when such tasks exist.
                        val unassigned = shown.filter { taskStrings(it.data, "memberIds").isEmpty() }
                        val columns: List<MemberProfile?> = buildList {
                            addAll(orderedMembers)
                            if (unassigned.isNotEmpty()) add(null)
                        }
                        val memberIds = orderedMembers.map { it.id }
                        val memberCenters = remember(memberIds) { mutableMapOf<String, Float>() }
                        BoxWithConstraints(Modifier.fillMaxSize()) {
                            // Subtracting 24dp accounts for the two 12dp gaps between three
                            // columns. For example, a 900dp width gives (900−24)/3 = 292dp per
                            // column. A 600dp width would give 192dp, so the 260dp minimum applies
                            // and the row scrolls horizontally.
                            val columnWidth = maxOf((maxWidth - 24.dp) / 3, 260.dp)
                            Row(
                                Modifier.fillMaxSize().horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // A task with several member ids appears in each of those members'
                                // columns. The index only selects the background colour.
                                columns.forEachIndexed { index, member ->
                                    val rawTasks = if (member == null) unassigned else shown.filter { task ->
                                        taskStrings(task.data, "memberIds").contains(member.id)
                                    }
                                    // With no `taskOrder`, tasks keep the order they have in
                                    // `list`.
                                    val orderedTasks = taskOrder?.arrange(rawTasks) { it.id } ?: rawTasks
                                    val tasks = orderedTasks.map { it.id }
                                    val centers = remember(member?.id, tasks) { mutableMapOf<String, Float>() }
                                    // Counts tasks whose "status" is "completed". The badge then
                                    // shows, for example, "2/5" for two finished tasks out of five
                                    // in this column.
                                    val completed = rawTasks.count { taskText(it.data, "status") == "completed" }
                                    // The tag uses the member id, or "unassigned" for the null
                                    // column. Backgrounds cycle purple, pink and green by index,
                                    // so a fourth column is purple again.
                                    Surface(
                                        Modifier.width(columnWidth).fillMaxHeight()
                                            .testTag("calendar.display.tasks.${member?.id ?: "unassigned"}"),
                                        RoundedCornerShape(14.dp),
                                        listOf(CalendarDesign.palePurple, CalendarDesign.palePink, CalendarDesign.paleGreen)[index % 3],
                                    ) {
                                        Column(Modifier.padding(12.dp).fillMaxHeight(), Arrangement.spacedBy(10.dp)) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text(member?.name ?: calendarText("Unassigned"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surface) {
                                                    Text("$completed/${rawTasks.size}", Modifier.padding(horizontal = 8.dp, vertical = 3.dp), style = MaterialTheme.typography.labelSmall)
                                                }
                                            }
                                            // Tapping a row stores its id in `selectedState`. Both
                                            // layouts share this behaviour.
                                            orderedTasks.forEach { record ->
                                                CalendarTaskRow(model, state, record, { selectedState.value = record.id })
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // The empty message appears only in the flat list, when `list` has no
                        // tasks at all.
                        if (list.isEmpty()) Text(calendarText("No tasks in this view."))
                        list.take(visibleCountState.value).forEach { record ->
                            CalendarTaskRow(model, state, record, { selectedState.value = record.id })
                        }
                    }
                    // Each click reveals 50 more tasks. With 120 tasks and a count of 50, clicks
                    // raise the count to 100 and then 150, and at that point the button
                    // disappears.
                    if (list.size > visibleCountState.value && !fullView) {
                        TextButton({ visibleCountState.value = visibleCountState.value + 50 }) { Text(calendarText("Show more")) }
                    }
                }
            }
}
