/*
 * Helpers for the calendar collaboration screens. They wrap reads and writes of caller-owned
 * MutableState holders, test records against a case-insensitive search query, and turn user
 * choices into JSON intents for CalendarModel. Every change takes the same path: an intent object
 * is built and passed to previewCollaboration under a request id. The plan that comes back is
 * either stored for display (propose) or, for reordering, applied at once when it changes
 * anything. These functions only read or replace the holders' values; they never create them.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Each accessor below only reads or replaces the value of the holder passed in, so the caller
 * decides which state is shared between screens.
 */
internal fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String =
    state.value

private fun readQuery(state: MutableState<String>): String =
    state.value

private fun readFilter(state: MutableState<String>): String =
    state.value

private fun readDraftName(state: MutableState<String>): String =
    state.value

/**
 * This matches when the query appears in the title or category text, ignoring case. An empty query
 * matches every record, because contains with an empty string is true.
 */
internal fun matchesList(query: String, record: CalendarRecord): Boolean =
    listOf("title", "category").any { collabText(record.data, it).contains(query, true) }

/**
 * This is the same test as matchesList but also searches quantity, so the query "3" finds an item
 * whose quantity text contains 3.
 */
internal fun matchesItem(query: String, record: CalendarRecord): Boolean =
    listOf("title", "category", "quantity").any {
        collabText(record.data, it).contains(query, true)
    }

internal fun readSelection(state: MutableState<Set<String>>): Set<String> =
    state.value

internal fun readSelectedId(state: MutableState<String>): String =
    state.value

private fun readTarget(state: MutableState<String>): String =
    state.value

internal fun readNewListTitle(state: MutableState<String>): String =
    state.value

private fun readAnchor(state: MutableState<String>): String =
    state.value

internal fun readCount(state: MutableState<Int>): Int =
    state.value

internal fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readPage(state: MutableState<Int>): Int =
    state.value

private fun writePage(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readPreview(state: MutableState<CollaborationPreview?>): CollaborationPreview? =
    state.value

internal fun readPendingId(state: MutableState<String?>): String? =
    state.value

internal fun readDate(state: MutableState<LocalDate?>): LocalDate? =
    state.value

internal fun readMode(state: MutableState<String>): String =
    state.value

internal fun readOpen(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Stores the label, then asks the model for a preview and keeps the result.
internal fun propose(
    model: CalendarModel,
    pendingLabel: MutableState<String?>,
    preview: MutableState<CollaborationPreview?>,
    intent: JsonObject,
    requestId: String = UUID.randomUUID().toString(),
    label: String? = null,
) {
    // The label is written before the request is made, so it is already set when the callback
    // stores the preview.
    pendingLabel.value = label
    // requestId defaults to a new random UUID on each call, so each proposal is a separate request
    // unless the caller reuses an id.
    model.previewCollaboration(requestId, intent) {
        preview.value = it
    }
}

internal fun reorder(
    moveChecked: Boolean,
    model: CalendarModel,
    selectedId: String,
    anchorId: String,
    after: Boolean,
    listId: String? = null,
) {
    // When moving is not enabled, nothing is built or sent to the model.
    if (!moveChecked)
        return

    val intent = buildJsonObject {
        put("action", "reorder")
        put("targetId", selectedId)
        put("anchorId", anchorId)
        // For example, after = true with anchor "b" puts placement "after" into the intent, and
        // after = false puts "before".
        put("placement", if (after) "after" else "before")
        // The listId key is present only when a list id is given.
        listId?.let { put("listId", it) }
    }

    // Applies the previewed plan only when it changes something.
    model.previewCollaboration(UUID.randomUUID().toString(), intent) { plan ->
        if (plan.changedCount > 0L) {
            model.applyCollaboration(plan)
        }
    }
}

internal fun templateIntent(
    mode: String,
    listTitle: MutableState<String>,
    itemTemplate: JsonObject?,
    listTemplateId: String? = null,
) = buildJsonObject {
    put("action", "template")
    // A supplied item template takes priority. listTemplateId is used only when itemTemplate is
    // null, and if it is also null, templateId is written as JSON null.
    if (itemTemplate != null) {
        // Copy the template without its id field.
        put("template", JsonObject(itemTemplate.filterKeys { it != "id" }))
    } else {
        put("templateId", listTemplateId)
    }
    // mode also names the destination: "new" creates a list titled from listTitle, and any other
    // value is taken as an existing list id. For example, mode "abc" gives listId "abc" and no
    // newListTitle.
    if (mode == "new") {
        put("newListTitle", readNewListTitle(listTitle))
    } else {
        put("listId", mode)
    }
}

@Composable
internal fun RowScope.listControls(
    searchOpen: MutableState<Boolean>,
) {
    // Both buttons flip the same searchOpen flag, so either one opens or closes search.
    TextButton(onClick = { writeFlag(searchOpen, !readFlag(searchOpen)) }) {
        Text("Filters")
    }
    IconButton(
        onClick = { writeFlag(searchOpen, !readFlag(searchOpen)) },
        modifier = calendarDescription(Modifier, "Search lists and items"),
    ) {
        // The icon passes no content description of its own; the label text goes to
        // calendarDescription on the button's modifier instead.
        Icon(Icons.Default.Search, null)
    }
}

private fun selectText(value: String, state: MutableState<String>) {
    state.value = value
}

internal fun readListTitle(state: MutableState<String>): String =
    state.value

private fun readSheetOpen(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDialogOpen(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
