/*
 * Wraps Compose MutableState holders for a task editor, a workspace and a details panel in plain
 * getter and setter functions. The editor keeps task fields in one JsonObject and keeps the
 * numeric and repeat inputs as raw strings in separate states. taskEditorPayload merges all of these
 * into a task definition, and can wrap that definition as a template. taskEditorSavedDraft turns the
 * same payload, built without validation, into a CalendarDraft that also holds the raw strings.
 * keepTaskDraft passes that draft to CalendarModel.saveDraft and only then calls done.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

// Editor state accessors
fun editorRecord(state: MutableState<CalendarRecord?>): CalendarRecord? =
    state.value

fun editorObject(state: MutableState<JsonObject>): JsonObject =
    state.value

fun editorName(state: MutableState<String>): String =
    state.value

fun editorPoints(state: MutableState<String>): String =
    state.value

fun editorInterval(state: MutableState<String>): String =
    state.value

fun editorCount(state: MutableState<String>): String =
    state.value

fun editorUntil(state: MutableState<String>): String =
    state.value

fun editorText(state: MutableState<String>): String =
    state.value

private fun editorFlag(state: MutableState<Boolean>): Boolean =
    state.value

fun editorToggle(state: MutableState<Boolean>): Boolean =
    state.value

// Editor state setters
fun setEditorRecord(state: MutableState<CalendarRecord?>, value: CalendarRecord?) {
    state.value = value
}

fun setEditorObject(state: MutableState<JsonObject>, value: JsonObject) {
    state.value = value
}

fun setEditorName(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEditorPoints(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEditorInterval(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEditorCount(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEditorUntil(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEditorText(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEditorFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setEditorToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setTaskField(
    state: MutableState<JsonObject>,
    key: String,
    value: JsonElement,
) {
    // JsonObject is read-only, so the merged map becomes a new object that replaces the state
    // value. In the map sum the right side wins, so an existing key is overwritten.
    setEditorObject(state, JsonObject(editorObject(state) + mapOf(key to value)))
}

// Switching back to a shared assignment drops the stored rotation turns
fun setTaskRotating(
    state: MutableState<JsonObject>,
    rotating: Boolean,
) {
    // Setting rotating to false writes "together" and removes rotationTurns, so {assignment:
    // "rotate", rotationTurns: 3} becomes {assignment: "together"}. Setting it to true writes
    // "rotate" and leaves the other keys as they are.
    val fields = editorObject(state) + ("assignment" to JsonPrimitive(if (rotating) "rotate" else "together"))
    setEditorObject(state, JsonObject(if (!rotating) fields - "rotationTurns" else fields))
}

// Sets or removes (when value is null) one key of the repeat rule
fun editorRule(
    state: MutableState<JsonObject>,
    key: String,
    value: JsonElement?,
) {
    // When "repeat" is absent, the rule starts from an empty map. When "repeat" is present but is
    // not an object, jsonObject throws. Removing a key that is not there does nothing.
    val rule = editorObject(state)["repeat"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
    if (value == null) rule.remove(key) else rule[key] = value
    setTaskField(state, "repeat", JsonObject(rule))
}

// Builds the task definition, or a template wrapping it; with validate, bad input throws
internal fun taskEditorPayload(
    rotates: Boolean,
    rotationTurns: Int,
    saveAsTemplate: Boolean,
    fields: MutableState<JsonObject>,
    interval: MutableState<String>,
    count: MutableState<String>,
    until: MutableState<String>,
    points: MutableState<String>,
    name: MutableState<String>,
    validate: Boolean,
): JsonObject {
    val rule = editorObject(fields)["repeat"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
    // With validate set, toInt throws NumberFormatException on blank or non-numeric text. Without
    // it, bad text falls back to 1, so "abc" becomes interval 1.
    rule["interval"] = JsonPrimitive(
        if (validate) editorInterval(interval).toInt()
        else editorInterval(interval).toIntOrNull() ?: 1,
    )
    // A blank count removes the key instead of storing 0 or 1. Otherwise count follows the same
    // throw-or-default-to-1 rule as interval.
    if (editorCount(count).isBlank()) rule.remove("count")
    else rule["count"] = JsonPrimitive(
        if (validate) editorCount(count).toInt()
        else editorCount(count).toIntOrNull() ?: 1,
    )
    // until is stored as the raw trimmed-nothing string, and only its blankness is checked here.
    if (editorUntil(until).isBlank()) rule.remove("until") else rule["until"] = JsonPrimitive(editorUntil(until))
    val 값 = editorObject(fields).toMutableMap()
    // rotationTurns comes from the parameter only when rotates is true. Otherwise any value
    // already in the fields is copied unchanged.
    if (rotates) 값["rotationTurns"] = JsonPrimitive(rotationTurns)
    // Layers are merged left to right, so later ones win. The definition defaults come first, then
    // the editor fields, then the fixed keys. A field like completed: true from the editor
    // therefore ends up false, and title is always trimmed.
    var payload = JsonObject(
        CalendarTaskPolicy.definition(taskText(editorObject(fields), "title"), taskText(editorObject(fields), "due")) + 값 + mapOf(
            "title" to JsonPrimitive(taskText(editorObject(fields), "title").trim()),
            "points" to JsonPrimitive(if (validate) editorPoints(points).toInt() else editorPoints(points).toIntOrNull() ?: 0),
            "repeat" to JsonObject(rule),
            "schemaVersion" to JsonPrimitive(1),
            "completed" to JsonPrimitive(false),
            "awaitingApproval" to JsonPrimitive(false),
        ),
    )
    if (validate) {
        // Validation runs on the bare definition, before any template wrapping.
        CalendarTaskPolicy.validate(payload)
        if (saveAsTemplate) {
            // The name is measured after trimming, so "   " fails with the template-name message.
            require(editorName(name).trim().length in 1..160) { "Enter a template name." }
        }
    }
    if (saveAsTemplate) {
        // The template shape is {name, definition}, with the fully merged task object nested under
        // definition.
        payload = buildJsonObject {
            put("name", editorName(name).trim())
            put("definition", payload)
        }
    }
    return payload
}

// Snapshot of the editor as a draft; the raw text fields are kept so unparsed input survives
internal fun taskEditorSavedDraft(
    draftId: String,
    memberId: String,
    draft: CalendarDraft?,
    actorId: String,
    record: MutableState<CalendarRecord?>,
    rotates: Boolean,
    rotationTurns: Int,
    saveAsTemplate: Boolean,
    fields: MutableState<JsonObject>,
    interval: MutableState<String>,
    count: MutableState<String>,
    until: MutableState<String>,
    points: MutableState<String>,
    name: MutableState<String>,
): CalendarDraft {
    // With no record, targetId is null and revision is 0.
    val targetId = editorRecord(record)?.id
    val revision = editorRecord(record)?.revision ?: 0L
    val replacement = editorRecord(record)
    // validate = false means bad numbers never throw here. They fall back to 1, 1 and 0, so a
    // half-typed form can still be saved as a draft.
    val payload = taskEditorPayload(
        rotates,
        rotationTurns,
        saveAsTemplate,
        fields,
        interval,
        count,
        until,
        points,
        name,
        validate = false,
    )
    // An existing draft keeps its requestId across saves, and the first save uses draftId.
    val requestId = draft?.requestId ?: draftId
    // Instant.toString gives an ISO-8601 UTC timestamp.
    val savedAt = Instant.now().toString()
    return CalendarDraft(
        draftId,
        memberId,
        targetId,
        revision,
        replacement,
        payload,
        "series",
        null,
        requestId,
        actorId,
        savedAt,
        buildJsonObject {
            // These are the unparsed strings, so "1x" survives here even though the payload holds
            // points 0.
            put("points", editorPoints(points))
            put("interval", editorInterval(interval))
            put("count", editorCount(count))
            put("until", editorUntil(until))
        },
    )
}

internal fun keepTaskDraft(
    model: CalendarModel,
    snapshot: Snapshot,
    done: () -> Unit,
    draftId: String,
    memberId: String,
    draft: CalendarDraft?,
    actorId: String,
    record: MutableState<CalendarRecord?>,
    rotates: Boolean,
    rotationTurns: Int,
    saveAsTemplate: Boolean,
    fields: MutableState<JsonObject>,
    interval: MutableState<String>,
    count: MutableState<String>,
    until: MutableState<String>,
    points: MutableState<String>,
    name: MutableState<String>,
) {
    // The household id comes from the snapshot, not from the draft.
    model.saveDraft(
        snapshot.household.id,
        taskEditorSavedDraft(
            draftId,
            memberId,
            draft,
            actorId,
            record,
            rotates,
            rotationTurns,
            saveAsTemplate,
            fields,
            interval,
            count,
            until,
            points,
            name,
        ),
    )
    // done runs only after saveDraft returns, so it is skipped if saving or building the draft
    // throws.
    done()
}

// Workspace state setters
internal fun setWorkspaceState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setWorkspaceFilter(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Unlike the other workspace setters, this one is public and takes a nullable value, so the
 * selection state can hold null.
 */
fun setWorkspaceSelection(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setWorkspaceView(state: MutableState<String>, value: String) {
    state.value = value
}

// Details delegate setters
private fun setDetailsNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailsRecord(state: MutableState<CalendarRecord?>, value: CalendarRecord?) {
    state.value = value
}

private fun setDetailsTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailsDue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailsTags(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setDetailsStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailsHistory(
    state: MutableState<TaskHistoryPage>,
    value: TaskHistoryPage,
) {
    // The whole TaskHistoryPage is replaced in one assignment.
    state.value = value
}
