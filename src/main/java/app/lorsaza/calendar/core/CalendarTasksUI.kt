/*
 * Supplies helpers for the calendar task screens: JSON field readers that defer to
 * CalendarTaskPolicy, a locale-aware date formatter, title localization for built-in tasks, a
 * write-permission check and a shared card container. Task data stays as JsonObject, so
 * localization builds new objects instead of changing the input.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun taskText(data: JsonObject, key: String, fallback: String = ""): String =
    CalendarTaskPolicy.text(data, key, fallback)

internal fun taskStrings(data: JsonObject, key: String): List<String> =
    CalendarTaskPolicy.strings(data, key)

@Composable
internal fun taskDate(date: String): String {
    // Reading the composition local is why this must be called from composable code.
    val presentation = LocalCalendarPresentation.current
    return CalendarPresentationPolicy.civilDate(date, presentation.locale)
}

// Localizes the task title and every step title.
internal fun builtinTaskData(data: JsonObject): JsonObject {
    val steps = CalendarTaskPolicy.steps(data).map {
        // Adding the map replaces the existing "title" entry, since later keys win, and keeps the
        // step's other fields.
        JsonObject(it + mapOf("title" to JsonPrimitive(calendarText(taskText(it, "title")))))
    }
    return JsonObject(
        data + mapOf(
            "title" to JsonPrimitive(calendarText(taskText(data, "title"))),
            "steps" to JsonArray(steps),
        )
    )
}

internal fun taskWrite(model: CalendarModel, state: CalendarState): Boolean =
    model.canEditSharedDisplay || (state.user != null && state.snapshot?.household?.role != "viewer")

@Composable
private fun TaskCard(content: @Composable ColumnScope.() -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    colors = CardDefaults.cardColors(containerColor = CalendarDesign.surface),
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/*
 * Builds the household task workspace from the current calendar snapshot. It takes the live
 * task-occurrence records, narrows them by a status or date filter and an optional member, sorts
 * them, and passes the list with shared state holders to taskControls and taskBody. On a shared
 * display with a chosen date, the controls sit in the reference toolbar or a right-aligned row.
 * Otherwise filter chips, a day navigator and member chips are drawn inline. Filter, member, row
 * limit, quick-entry flag and open detail are remembered per household id, so switching household
 * resets them.
 */
@Composable fun CalendarTasksWorkspace(
    model: CalendarModel,
    state: CalendarState,
    onEdit: (String, CalendarRecord?, JsonObject?) -> Unit,
    onParent: () -> Unit,
    tasksDate: LocalDate? = null,
    onTasksDateChange: (LocalDate?) -> Unit = {},
) {
    // Nothing is composed until a snapshot exists.
    val snapshot = state.snapshot ?: return
    val localHouseholdId = snapshot.household.id
    // today is an ISO-8601 date string in the household's time zone, so the due checks below
    // compare strings; for same-length ISO dates, lexical order equals chronological order.
    val today = CalendarZones.local(Instant.now(), snapshot.household.timeZone)
        .toLocalDate()
        .toString()
    val canWrite = taskWrite(model, state)
    // Day-centred mode needs both a shared display and a chosen date, so a null tasksDate always
    // means the inline layout.
    val deviceDayCentred = model.isSharedDisplay() && tasksDate != null
    // Keyed on deviceDayCentred as well, so entering or leaving day-centred mode resets the filter
    // to that mode's default.
    val filterState = remember(localHouseholdId, deviceDayCentred) {
        mutableStateOf(if (deviceDayCentred) "Day" else "Today & overdue")
    }
    var filter by filterState
    // An empty string means no member filter; the All chip restores it.
    val memberState = remember(localHouseholdId) { mutableStateOf("") }
    var member by memberState
    // The row limit starts at 50 and resets whenever household, filter, member or date changes, so
    // a limit raised in one view does not carry into another.
    val visibleRows = remember(localHouseholdId, filter, member, tasksDate) {
        mutableStateOf(50)
    }
    val presentation = LocalCalendarPresentation.current
    // Holds the id of the task occurrence whose details are open; null means none is open.
    val detailRecordState = remember(localHouseholdId) { mutableStateOf<String?>(null) }
    var detailRecord by detailRecordState
    val openTemplateSchedule = remember(localHouseholdId) { mutableStateOf("") }

    // Recomputed only when the records list changes; deleted occurrences never reach the filters.
    val allTasks = remember(snapshot.records) {
        snapshot.records.filter { it.kind == "taskOccurrence" && !it.deleted }
    }
    // Runs on every composition. Example: an open task due yesterday lands under Today & overdue;
    // the same task once completed lands under History. Templates and Schedules reach the else
    // branch, so the list is empty for them.
    val filteredTasks = allTasks
        .asSequence()
        .filter { member.isEmpty() || taskStrings(it.data, "memberIds").contains(member) }
        .filter { row ->
            val status = taskText(row.data, "status")
            val dueDate = taskText(row.data, "due")
            when (filter) {
                "Today & overdue" -> status == "open" && dueDate <= today
                "Upcoming" -> status == "open" && dueDate > today
                "Day" -> dueDate == tasksDate.toString() && status !in listOf("skipped", "cancelled")
                "Waiting for review" -> status == "submitted"
                "History" -> status in listOf("completed", "skipped", "cancelled")
                else -> false
            }
        }
        .sortedWith(
            if (filter == "History") {
                // History shows the latest due date first, with id breaking ties.
                compareByDescending<CalendarRecord> { taskText(it.data, "due") }.thenBy { it.id }
            } else {
                // Every other filter shows the earliest due date first, then sorts by title, then
                // by id, so equal rows keep a stable order.
                compareBy<CalendarRecord> { taskText(it.data, "due") }
                    .thenBy { taskText(it.data, "title") }
                    .thenBy { it.id }
            },
        )
        .toList()
    // The display-state id is passed only in day-centred mode; otherwise null is passed, for both
    // member and task order.
    val memberOrder = rememberCalendarDisplayOrder(
        model.displayState?.takeIf { deviceDayCentred }?.id,
        "members",
    )
    val taskOrder = rememberCalendarDisplayOrder(
        model.displayState?.takeIf { deviceDayCentred }?.id,
        "tasks",
    )
    // Day is not a tab; it is reached only through the day-centred default filter.
    val tabs = listOf("Today & overdue", "Upcoming", "Waiting for review", "History", "Templates", "Schedules")
    val taskQuickEntry = remember(localHouseholdId) { mutableStateOf(false) }
    // In day-centred mode the member filter follows the replica's dashboard member and is
    // reapplied when that member or the mode changes; a null member becomes the empty all-members
    // value.
    LaunchedEffect(model.replica?.dashboardMember, deviceDayCentred) {
        if (deviceDayCentred) member = model.replica?.dashboardMember.orEmpty()
    }
    if (deviceDayCentred) {
        // True when the toolbar already shows the task controls.
        val compactToolbar = CalendarReferenceToolbar {
            // Takes the same state holders as the fallback row, so the toolbar and the row edit
            // the same filter, row limit and quick-entry flag.
            CalendarTasksWorkspaceToolbar(tasksDate, filteredTasks, visibleRows, taskQuickEntry, filterState, tabs, onTasksDateChange)(this)
        }
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
                // The fallback row appears only when the toolbar did not take the controls, so
                // they are shown exactly once.
                if (!compactToolbar) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        taskControls(tasksDate, filteredTasks, visibleRows, taskQuickEntry, filterState, tabs, onTasksDateChange)
                    }
                }
            // List filters with at least one member give taskBody a weighted box that fills the
            // remaining height. Templates, Schedules or a household without members get a
            // vertically scrolling column instead. The arguments are the same in both cases.
            if (filter !in listOf("Templates", "Schedules") && snapshot.members.isNotEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    taskBody(
                        canWrite, onEdit, today, snapshot, deviceDayCentred, memberOrder,
                        filteredTasks, visibleRows, filterState, openTemplateSchedule,
                        memberState, taskOrder, presentation, model, state, detailRecordState,
                    )
                }
            } else {
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    taskBody(
                        canWrite, onEdit, today, snapshot, deviceDayCentred, memberOrder,
                        filteredTasks, visibleRows, filterState, openTemplateSchedule,
                        memberState, taskOrder, presentation, model, state, detailRecordState,
                    )
                }
            }
        }
    } else {
            // Selecting a chip sets the filter, and through its remember key this also resets the
            // row limit.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val entries = if (deviceDayCentred) listOf("Day") + tabs else tabs
                entries.forEach { value ->
                FilterChip(
                        selected = filter == value,
                        onClick = { filter = value },
                        label = { Text(calendarText(value)) },
                    )
                }
            }
            // Example: with a chosen date, Previous reports the day before and Next the day after
            // through onTasksDateChange; the new date arrives back as tasksDate.
            if (filter == "Day" && tasksDate != null) {
                Row(
                    Modifier.fillMaxWidth()
                        .testTag("calendar.display.task-date"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(
                        onClick = { onTasksDateChange(tasksDate.minusDays(1)) },
                        modifier = Modifier.calendarDescription("Previous period"),
                    ) {
                        Icon(
                            imageVector = ChevronLeftIcon,
                            contentDescription = null,
                        )
                    }
                    Text(
                        text = taskDate(tasksDate.toString()),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    IconButton(
                        onClick = { onTasksDateChange(tasksDate.plusDays(1)) },
                        modifier = Modifier.calendarDescription("Next period"),
                    ) {
                        Icon(
                            imageVector = ChevronRightIcon,
                            contentDescription = null,
                        )
                    }
                    // Reporting null clears the chosen date rather than passing the current local
                    // date.
                    TextButton(onClick = { onTasksDateChange(null) }) {
                        Text(calendarText("Today"))
                    }
                }
            }
            // Templates and schedules get no member filter.
            if (filter !in listOf("Templates", "Schedules")) {
                // The chip row scrolls sideways, so long member lists do not wrap.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                    selected = member.isEmpty(),
                    onClick = { member = "" },
                    label = { Text(calendarText("All")) },
                )
                snapshot.members.forEach {
                    FilterChip(
                        selected = member == it.id,
                        onClick = { member = it.id },
                        label = { Text(it.name) },
                    )
                    }
                }
            }
            // Fixed note shown only in the inline layout.
            Text(
                text = calendarText("Tasks are dated separately. Stars appear after the server confirms completion or parent approval."),
                color = CalendarDesign.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Here taskBody is placed directly in the caller's layout, with no weighted or
            // scrolling wrapper.
            taskBody(
                canWrite, onEdit, today, snapshot, deviceDayCentred, memberOrder,
                filteredTasks, visibleRows, filterState, openTemplateSchedule,
                memberState, taskOrder, presentation, model, state, detailRecordState,
            )
    }
    // The selected id is looked up in all snapshot records, not the filtered list, so the details
    // stay open when the filter changes. They disappear only if the record is gone or is not an
    // occurrence. The key gives each household and record fresh detail state, and dismissing
    // clears the selection.
    detailRecord?.let { selected ->
        snapshot.records.firstOrNull { it.id == selected && it.kind == "taskOccurrence" }?.let { record ->
            key(localHouseholdId, selected) {
                CalendarTaskDetails(model, state, record, onParent) { detailRecord = null }
            }
        }
    }
}

/*
 * Renders the task workspace for whichever tab `tabState` holds. The "Templates" tab lists
 * built-in starter chores from `CalendarTaskPolicy.templates` and the family's saved template
 * records. The "Schedules" tab lists every live task with its repeat, assignment and due date. Any
 * other tab shows tasks, either as one column per member or as a flat list that grows in pages.
 * Every edit goes through `onEdit`, which gets a record kind, an optional existing record and
 * optional prefilled JSON. Paging, template errors, the member filter and the selected task live
 * in caller-owned `MutableState` values, so they survive recomposition.
 */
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
    selectedState: MutableState<String?>,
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

/*
 * Renders one task as a card row with a completion checkbox, title, due date and status, assignee
 * names, points, step progress, a sync notice and an Open button. It reads the record's data, the
 * model's replica outbox and the state snapshot. The checkbox sends a "complete" action through
 * model.taskAction, and both the text column and the button call onOpen.
 */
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
            Text("✦ ${CalendarPresentationPolicy.number(points, LocalCalendarPresentation.current.locale)}")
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

/*
 * Shows a task's detail dialog with its due date, status, points, checklist steps and note, the
 * status actions, an editor for one occurrence, and paged activity history. Every change goes
 * through model.taskAction as a JSON body with an "action" key. History arrives through
 * model.taskHistory callbacks, which write only while the active flag is set, and the flag is
 * cleared on dispose. Buttons are gated by write access, non-pending outbox entries, the task
 * status and a parent check.
 */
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
        customLayout = true, onDismissRequest = onClose, title = {
                Text(
                    taskText(data,"title"), style = MaterialTheme.typography.headlineSmall
                )
            }, text = {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement =
            Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start
        ) {
            Text("${taskDate(taskText(data,"due"))} · ${calendarDomainText("taskStatus",status)}")
            // Missing or non-numeric points fall back to 0, so "abc" displays as 0.
            val points=taskText(data,"points","0").toDoubleOrNull() ?: 0.0
            Text(calendarText("✦ {0} per assigned member after confirmation",listOf(CalendarPresentationPolicy.number(points, LocalCalendarPresentation.current.locale))))
            CalendarTaskPolicy.steps(data).forEach { step->
                Row(verticalAlignment =
                    Alignment.CenterVertically) {
                    // Each step toggle is sent as its own "step" action and is editable only while
                    // the task is open, writable and free of non-pending outbox entries.
                    Checkbox(checked = CalendarTaskPolicy.flag(step,"done"),
                        onCheckedChange = { done->action(buildJsonObject{put("action","step");put("stepId",taskText(step,"id"));put("done",done)}) },
                        modifier =
                        Modifier.calendarDescription(
                            "Step {0}", listOf(taskText(step, "title"))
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
                CalendarTextField(due.value,{due.value=it},calendarText("Due · YYYY-MM-DD"),Modifier.fillMaxWidth(),keyboardOptions=CalendarFieldKeyboard.literal)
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
            history.value?.items?.forEach{event->Text("${if(event.actorKind=="system")calendarText("Calendar") else event.actorName} · ${if(event.action=="complete" && event.status=="submitted")calendarText("Waiting for parent confirmation") else calendarDomainText("taskActivity",event.action)} · ${CalendarPresentationPolicy.instant(event.at,state.snapshot!!.household.timeZone,LocalCalendarPresentation.current)}${"\n"+if(event.actorKind=="system")calendarText(event.note) else event.note}", style = MaterialTheme.typography.bodySmall)}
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
    }, confirmButton = {}, dismissButton = {
                TextButton(onClick = onClose) { Text("Close") }
            })
}
