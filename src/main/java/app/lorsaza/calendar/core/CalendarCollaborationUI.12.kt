/*
 * Keeps the collaboration editor's form as one JsonObject inside Compose state and turns it into
 * saved drafts. Every edit swaps in a whole new object, and small accessors read and write that
 * state. editorData reads the current form and builds kind-specific record data. editorDraft wraps
 * that data, together with the raw form, into a CalendarDraft. keepEditorDraft builds that draft
 * when it is called and passes it to the model's saveDraft.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

// State access for the collaboration editor and the builders that turn the editor form
// into record data and drafts.
private fun editorForm(state: MutableState<JsonObject>): JsonObject = state.value
private fun writeEditorForm(state: MutableState<JsonObject>, value: JsonObject) { state.value = value }
private fun editorText(state: MutableState<String>) = state.value
private fun writeEditorText(state: MutableState<String>, value: String) { state.value = value }
private fun editorFlag(state: MutableState<Boolean>) = state.value
private fun writeEditorFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun editorMenuExpanded(state: MutableState<Boolean>) = state.value
private fun writeEditorMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun editorCount(state: MutableIntState) = state.intValue
private fun writeEditorCount(state: MutableIntState, value: Int) { state.intValue = value }

private fun editorValue(state: MutableState<JsonObject>, key: String): String =
    collabText(editorForm(state), key)

private fun setEditorValue(state: MutableState<JsonObject>, key: String, value: JsonElement) {
    // The plus operator returns a new map in which an existing key is overwritten, and assigning a
    // fresh object is what notifies state observers.
    writeEditorForm(state, JsonObject(editorForm(state) + (key to value)))
}

private fun editorData(
    kind: String,
    base: JsonObject,
    record: CalendarRecord?,
    snapshot: Snapshot,
    state: MutableState<JsonObject>
): JsonObject = buildJsonObject {
    // Only titles are trimmed here; instructions, notes and category keep their surrounding
    // spaces.
    put("title", editorValue(state, "title").trim())
    when (kind) {
        "recipe" -> {
            // A missing or non-array "rows" gives no rows, but a row that is not an object makes
            // jsonObject throw.
            val rows = (editorForm(state)["rows"] as? JsonArray).orEmpty()
            put("ingredients", JsonArray(rows.map { JsonPrimitive(collabText(it.jsonObject, "title").trim()) }))
            put("ingredientDetails", JsonArray(rows.map {
                // Each detail row keeps all its fields; only "title" is replaced by its trimmed
                // text.
                JsonObject(it.jsonObject + ("title" to JsonPrimitive(collabText(it.jsonObject, "title").trim())))
            }))
            put("instructions", editorValue(state, "instructions"))
        }
        "listTemplate" -> {
            put("category", editorValue(state, "category"))
            // Template rows are copied unchanged, untrimmed, with an empty array as the fallback.
            put("items", editorForm(state)["rows"] ?: JsonArray(emptyList()))
        }
        "item" -> {
            put("listId", editorValue(state, "listId"))
            put("quantity", editorValue(state, "quantity"))
            put("category", editorValue(state, "category"))
            // The stored element is copied as is, so a non-boolean value passes through.
            put("completed", editorForm(state)["completed"] ?: JsonPrimitive(false))
        }
        "mealPreferences" -> {
            put("notes", editorValue(state, "notes"))
        }
        "list" -> {
            put("category", editorValue(state, "category"))
            val form = editorForm(state)
            // Prefer members picked in the form, then the stored record, then the base data
            val members = when {
                form.containsKey("memberIds") -> form
                // For example, if the form and base both lack memberIds and the record's data
                // holds ["a"], the record's data is read; null data falls back to base.
                !base.containsKey("memberIds") && record != null -> record.data ?: base
                else -> base
            }
            val validMembers = snapshot.members.map { it.id }.toSet()
            // Ids absent from the snapshot are dropped, so ["a","x"] with members a and b keeps
            // only ["a"].
            val selected = calendarListMemberIds(members).filter { it in validMembers }
            put("memberIds", JsonArray(selected.map(::JsonPrimitive)))
        }
        "meal" -> {
            put("date", editorValue(state, "date"))
            put("slot", editorValue(state, "slot"))
            // An empty recipeId is stored as JSON null rather than an empty string.
            put("recipeId", editorValue(state, "recipeId").takeIf { it.isNotEmpty() }
                ?.let(::JsonPrimitive) ?: JsonNull)
            put("notes", editorValue(state, "notes"))
        }
    }
    if (kind in listOf("recipe", "meal", "mealPreferences")) {
        // Unparsable text becomes 0; "4 " fails toIntOrNull because of the space and also gives 0.
        put("servings", JsonPrimitive(editorValue(state, "servings").toIntOrNull() ?: 0))
    }
    if (kind in listOf("recipe", "mealPreferences")) {
        // Input "a, ,b" gives ["a","b"], because blank entries are filtered out after trimming.
        val tags = editorValue(state, "tags").split(',').map(String::trim).filter(String::isNotEmpty)
        put("tags", JsonArray(tags.map(::JsonPrimitive)))
    }
}

/**
 * With no record, revision is 0 and the id is null; the request id is reused from the draft being
 * edited, otherwise draftId.
 */
private fun editorDraft(
    draftId: String,
    kind: String,
    record: CalendarRecord?,
    editingDraft: CalendarDraft?,
    recurrence: String,
    base: JsonObject,
    snapshot: Snapshot,
    state: MutableState<JsonObject>
): CalendarDraft = CalendarDraft(
    draftId,
    kind,
    record?.id,
    record?.revision ?: 0L,
    record,
    editorData(kind, base, record, snapshot, state),
    "series",
    null,
    editingDraft?.requestId ?: draftId,
    recurrence,
    Instant.now().toString(),
    buildJsonObject {
        // Stores the untouched form beside the built data, so fields that editorData drops or
        // trims survive in the draft.
        put("collaborationForm", editorForm(state))
    }
)

private fun keepEditorDraft(
    model: CalendarModel,
    key: String,
    openRoot: () -> Unit,
    draftId: String,
    kind: String,
    record: CalendarRecord?,
    editingDraft: CalendarDraft?,
    recurrence: String,
    base: JsonObject,
    snapshot: Snapshot,
    state: MutableState<JsonObject>
) {
    // The draft is built at call time, so it captures the form as it is now; openRoot goes to
    // saveDraft unchanged.
    model.saveDraft(
        key,
        editorDraft(draftId, kind, record, editingDraft, recurrence, base, snapshot, state),
        openRoot
    )
}
