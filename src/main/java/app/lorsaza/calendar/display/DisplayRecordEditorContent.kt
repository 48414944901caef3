/*
 * Renders the editing form for one calendar record in a vertically scrolling column, showing only
 * the fields that fit its kind: task, meal, list or item. Every field value lives in a
 * MutableState owned by the caller, so this code reads and writes those holders but saves nothing
 * itself. Each input is enabled only while the record is writable and the state is not busy. When
 * the caller passes changed, a button swaps the draft for the cloud copy, and the removing and
 * error states only add warning text at the bottom.
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.CalendarState
import app.lorsaza.calendar.core.CalendarTextField
import app.lorsaza.calendar.core.Snapshot
import app.lorsaza.calendar.core.calendarErrorText
import app.lorsaza.calendar.core.calendarText

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The kind string picks the visible fields. The base and sourceData holders are touched only by
 * the reload button. Cloud may be null.
 */
@Composable
internal fun DisplayRecordEditorContent(
    state: CalendarState,
    snapshot: Snapshot,
    kind: String,
    cloud: CalendarRecord?,
    base: MutableState<CalendarRecord?>,
    sourceData: MutableState<JsonObject>,
    selectedDate: String,
    title: MutableState<String>,
    date: MutableState<String>,
    slot: MutableState<String>,
    quantity: MutableState<String>,
    category: MutableState<String>,
    listId: MutableState<String>,
    members: MutableState<List<String>>,
    removing: MutableState<Boolean>,
    error: MutableState<String>,
    changed: Boolean,
    writable: Boolean
) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
    // The changed flag is computed by the caller. This block only warns and offers the reload, and
    // nothing here clears the flag.
    if (changed) {
        Text(
            calendarText("Changed elsewhere. Your entered values are saved. Reopen the latest item, or keep this draft for comparison."),
            color = MaterialTheme.colorScheme.error
        )
        // Reload every editor field from the latest cloud version of the record.
        TextButton(onClick = {
            base.value = cloud; sourceData.value = cloud?.data ?: buildJsonObject { }
            title.value = cloud?.let {
                // On reload, title, quantity and category fall back to empty when cloud is null or
                // the field is missing. A task reads due and other kinds read date, and an empty
                // or missing date becomes selectedDate. Slot, listId and members keep their
                // current draft values.
                text(
                    it,
                    "title"
                )
            } ?: ""
            date.value =
                cloud?.let { text(it, if (kind == "task") "due" else "date") }
                    ?.ifEmpty { null }
                    ?: selectedDate
            slot.value =
                cloud?.let { text(it, "slot") } ?: slot.value
            quantity.value =
                cloud?.let { text(it, "quantity") } ?: ""
            category.value =
                cloud?.let { text(it, "category") } ?: ""
            listId.value =
                cloud?.let { text(it, "listId") } ?: listId.value
            members.value =
                cloud?.data?.get("memberIds")?.jsonArray?.map { it.jsonPrimitive.content }
                    ?: members.value
        }) {
            Text(calendarText("Compare latest version"))
        }
    }

    CalendarTextField(
        title.value,
        { title.value = it },
        calendarText("Title"),
        Modifier.fillMaxWidth(),
        enabled = writable && !state.busy
    )

    if (kind in listOf("task", "meal")) {
        // Tasks label this field as a due date and meals as a plain date, matching the key the
        // reload reads.
        CalendarTextField(date.value, { date.value = it }, if (kind == "task") "${calendarText("Due date")} · YYYY-MM-DD" else calendarText("Date · YYYY-MM-DD"), Modifier.fillMaxWidth(), enabled = writable && !state.busy)
    }
    if (kind == "meal") {
        Text(calendarText("Meal"))
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
            listOf("breakfast", "lunch", "dinner", "snack").forEach {
                // A click always sets slot to that chip's name, so clicking the selected chip
                // again keeps it and no chip clears the slot.
                FilterChip(slot.value == it, { slot.value = it }, label = { Text(it) }, enabled = writable && !state.busy)
            }
        }
    }
    if (kind == "list" || kind == "item") {
        CalendarTextField(category.value, { category.value = it }, calendarText("Category"), Modifier.fillMaxWidth(), enabled = writable && !state.busy)
    }
    if (kind == "item") {
        Text(calendarText("List"))
        // Deleted lists are skipped. If listId names a deleted or unknown list, no chip looks
        // selected, but the id stays in the draft.
        snapshot.records.filter { it.kind == "list" && !it.deleted }.forEach {
            FilterChip(listId.value == it.id, { listId.value = it.id }, label = { Text(text(it, "title") ?: calendarText("Untitled")) }, enabled = writable && !state.busy)
        }
        // Quantity is free text here, with no number parsing.
        CalendarTextField(quantity.value, { quantity.value = it }, calendarText("Quantity"), Modifier.fillMaxWidth(), enabled = writable && !state.busy)
    }
    if (kind == "task") {
        Text(calendarText("Assigned members"))
        snapshot.members.forEach { member ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checking appends the member id and unchecking removes it. For example, [a]
                // becomes [a, b] after checking b. The box is checked only when the id is already
                // present, so checking never adds a duplicate.
                Checkbox(member.id in members.value, onCheckedChange = { checked -> members.value = if (checked) members.value + member.id else members.value - member.id }, enabled = writable && !state.busy)
                Text(member.name)
            }
        }
        // Only text is shown here. This form offers no star or approval controls.
        Text(calendarText("A parent manages stars and approval rules from the phone or web."), color = CalendarDesign.muted)
    }

    // The confirmation passes the current draft title as its argument, so it follows edits made to
    // the title field.
    if (removing.value) Text(calendarText(
        "Delete {0}?",
        listOf(title.value)
    ), color = MaterialTheme.colorScheme.error)
    if (!writable) Text(calendarText("Read only or waiting to sync."))
    // Errors made only of whitespace are treated as no error and not shown.
    if (error.value.isNotBlank()) Text(calendarErrorText(error.value), color = MaterialTheme.colorScheme.error)

    }
}
