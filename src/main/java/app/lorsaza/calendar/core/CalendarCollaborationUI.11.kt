/*
 * Edits a collaboration-style calendar record, such as a list, recipe or meal preferences, as one
 * JSON form object. The form comes from the saved draft, or else is built from the record data. It
 * lives in a single MutableState that all four editor sections share. Every replacement of that
 * object triggers a draft save, so edits persist as they happen. Closing either cancels a pending
 * discard confirmation or hands the current state to keep.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Composable
fun CalendarCollaborationEditor(
    model: CalendarModel,
    state: CalendarState,
    kind: String,
    record: CalendarRecord?,
    draft: CalendarDraft?,
    json: JsonObject?,
    onDismiss: () -> Unit,
) {
    // Without a loaded snapshot nothing is composed, so no dialog appears.
    val snapshot = state.snapshot ?: return
    val householdId = snapshot.household.id
    val canWrite = collabWrite(model, state)
    // remember keeps both ids fixed across recompositions, so repeated draft saves overwrite one
    // draft instead of creating new ones.
    val draftId = remember { draft?.id ?: UUID.randomUUID().toString() }
    val newSeriesId = remember { draft?.newSeriesId ?: UUID.randomUUID().toString() }
    val base = draft?.base ?: record
    // The data source falls back in order: draft data, record data, the json argument, then an
    // empty object.
    val data = draft?.data ?: record?.data ?: json ?: buildJsonObject { }
    val prefs = snapshot.records.firstOrNull { it.kind == "mealPreferences" }
    // A saved form from the draft wins; otherwise the form is seeded from the record data.
    val form = remember {
        mutableStateOf(
            (draft?.raw?.get("collaborationForm") as? JsonObject) ?: buildJsonObject {
                put("title", collabText(data, "title", if (kind == "mealPreferences") calendarText("Family food preferences") else ""))
                put("category", collabText(data, "category", if (kind in listOf("list", "listTemplate")) calendarText("Shopping") else ""))
                put("quantity", collabText(data, "quantity"))
                put("listId", collabText(data, "listId", snapshot.records.firstOrNull { it.kind == "list" }?.id.orEmpty()))
                put("completed", data["completed"] ?: JsonPrimitive(false))
                put("date", collabText(data, "date", CalendarZones.local(Instant.now(), snapshot.household.timeZone).toLocalDate().toString()))
                put("slot", collabText(data, "slot", "dinner"))
                // A recipeId whose text is the word "null" becomes an empty string.
                put("recipeId", collabText(data, "recipeId").takeUnless { it == "null" }.orEmpty())
                put("notes", collabText(data, "notes"))
                put("instructions", collabText(data, "instructions"))
                // Servings fall back from the record's own value to the meal preferences record's
                // value, then to "4".
                put("servings", collabText(data, "servings", prefs?.let { collabText(it.data, "servings", "4") } ?: "4"))
                // A tags array such as ["a","b"] becomes the text "a, b"; non-array or missing
                // tags give an empty string.
                put("tags", (data["tags"] as? JsonArray)?.joinToString(", ") { it.jsonPrimitive.content }.orEmpty())
                // Recipes take their rows from the policy's ingredients and other kinds from the
                // items array. An empty result gets one blank title/quantity/category row, so the
                // form always has a row to edit.
                put("rows", JsonArray((if (kind == "recipe") CalendarCollaborationPolicy.ingredients(data) else (data["items"] as? JsonArray)?.map { it.jsonObject }.orEmpty()).ifEmpty { listOf(buildJsonObject { put("title", ""); put("quantity", ""); put("category", "") }) }))
            },
        )
    }
    val rawForm = form.value
    val validationError = remember { mutableStateOf("") }
    val showErrors = remember { mutableStateOf(false) }
    val discardConfirm = remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    val pendingScrollIndex = remember { mutableIntStateOf(0) }
    // Keyed on the form object, so each new form value saves a draft. Its date falls back to the
    // data's date.
    LaunchedEffect(rawForm) {
        model.updateDraft(
            CalendarDraft(
                id = draftId,
                householdId = householdId,
                kind = kind,
                recordId = base?.id,
                base = base,
                date = collabText(form.value, "date", collabText(data, "date")),
                endDate = null,
                title = collabText(form.value, "title"),
                notes = collabText(form.value, "notes"),
                eventState = null,
                data = form.value,
                localHash = "",
                newSeriesId = newSeriesId,
                raw = JsonObject(mapOf("collaborationForm" to form.value)),
            ),
        )
    }
    // Each toggle of the discard confirmation scrolls the editor back to the top.
    LaunchedEffect(discardConfirm.value) { scroll.scrollTo(0) }
    // A change in the model error hides field validation errors again.
    LaunchedEffect(state.error) { showErrors.value = false }
    // True when the replica outbox holds an entry for this record's id, or for the new series id
    // when there is no base record. False when there is no replica.
    val sameOutbox = model.replica?.outbox?.any { it.entityId == (base?.id ?: newSeriesId) } == true
    // The lambda reads discardConfirm when it is called, so a first close only dismisses the
    // confirmation.
    val onClose = remember(model, householdId, kind, base, data, snapshot, draft, onDismiss) {
        {
            if (discardConfirm.value) {
                discardConfirm.value = false
            } else {
                keep(model, householdId, onDismiss, draftId, kind, base, draft, newSeriesId, data, snapshot, form)
            }
        }
    }
    val title: @Composable () -> Unit = { editorSection5(base, kind, discardConfirm) }
    val action: @Composable () -> Unit = {
        editorSection6(scroll, pendingScrollIndex, validationError, snapshot, canWrite, kind, base, model, onDismiss, state, sameOutbox, discardConfirm, form, data, draftId)
    }
    val content: @Composable () -> Unit = {
        editorSection7(kind, data, base, snapshot, model, draft, onDismiss, canWrite, state, sameOutbox, discardConfirm, form, showErrors, draftId, newSeriesId, validationError, pendingScrollIndex)
    }
    val controls: @Composable () -> Unit = {
        editorSection8(model, householdId, kind, base, data, snapshot, draft, onDismiss, discardConfirm, draftId, newSeriesId, form, showErrors)
    }
    // The four section lambdas are passed in the order title, action, content, controls.
    CalendarEditorDialog(
        true,
        false,
        onClose,
        title,
        action,
        content,
        controls,
    )
}
