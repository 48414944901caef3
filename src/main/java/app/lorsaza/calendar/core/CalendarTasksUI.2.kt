/*
 * Builds the household task workspace from the current calendar snapshot. It takes the live
 * task-occurrence records, narrows them by a status or date filter and an optional member, sorts
 * them, and passes the list with shared state holders to taskControls and taskBody. On a shared
 * display with a chosen date, the controls sit in the reference toolbar or a right-aligned row.
 * Otherwise filter chips, a day navigator and member chips are drawn inline. Filter, member, row
 * limit, quick-entry flag and open detail are remembered per household id, so switching household
 * resets them.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

@Composable fun CalendarTasksWorkspace(
    model: CalendarModel,
    state: CalendarState,
    onEdit: (String, CalendarRecord, JsonObject) -> Unit,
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
    val deviceDayCentred = model.isSharedDisplay && tasksDate != null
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
    val presentation = localCalendarPresentation.current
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
            taskControls(
                date = tasksDate,
                list = filteredTasks,
                state = visibleRows,
                state6 = taskQuickEntry,
                state1 = filterState,
                list2 = tabs,
                onDate = onTasksDateChange,
            )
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
                        taskControls(
                            date = tasksDate,
                            list = filteredTasks,
                            state = visibleRows,
                            state6 = taskQuickEntry,
                            state1 = filterState,
                            list2 = tabs,
                            onDate = onTasksDateChange,
                        )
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
