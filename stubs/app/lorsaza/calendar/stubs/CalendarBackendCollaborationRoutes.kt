// Stand-in for the calendar backend's shared lists, meals and recipes: a paired display's deletes of those kinds
// (DELETE display/records/{id}) and collaboration batches (preview, apply with the preview's digest, undo), for a household
// member and for a paired display (display/... twins). A plan is computed from the intent and the stored records.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.CalendarCollaborationPolicy
import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.CollaborationApplyBody
import app.lorsaza.calendar.core.CollaborationIntent
import app.lorsaza.calendar.core.CollaborationPreview
import app.lorsaza.calendar.core.CollaborationPreviewBody
import app.lorsaza.calendar.core.CollaborationPreviewRow
import app.lorsaza.calendar.core.CollaborationUndoBody
import app.lorsaza.calendar.core.DeleteRecordBody
import app.lorsaza.calendar.core.RecordDeleted
import app.lorsaza.calendar.core.calendarCollaborationOrder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val collaborationKinds = setOf("list", "item", "recipe", "meal", "listTemplate", "mealPreferences")

/** One planned change: the record's id and kind, its new data (null deletes it) and the preview row that shows it. */
private class PlannedChange(val id: String, val kind: String, val data: JsonObject?, val row: CollaborationPreviewRow)

private class Plan(val title: String, val changes: List<PlannedChange>, val skipped: List<CollaborationPreviewRow>, val reads: List<CalendarRecord>)

internal fun CalendarBackendRoutes.collaborationRoutes(c: StandInCall): StandInReply? {
    // Who acts: a member of the household named in the path, or the paired display.
    fun actor(householdId: String?): Pair<String, Pair<String, String>> {
        if (householdId == null) return device(c).let { it.householdId to (it.id to it.configuration.name) }
        val user = user(c)
        val member = s.members(householdId).firstOrNull { it.userId == user.id && it.revokedAt == null && it.role != "viewer" }
            ?: throw StandInError(403, "forbidden", "You can't change this calendar.")
        return householdId to (member.id to member.name)
    }
    fun route(method: String, pattern: String) = c.on(method, "households/*/$pattern") ?: c.on(method, "display/$pattern")?.let { listOf<String?>(null) + it }
    // Records are saved through the events area's households/{id}/records and the display's display/records/{kind}.
    c.on("DELETE", "display/records/*")?.let { (id) ->
        val record = s.records[id]?.takeIf { it.householdId == device(c).householdId && it.kind in collaborationKinds } ?: return null
        val input = body(c, DeleteRecordBody.serializer())
        if (input.expectedRevision != record.revision) throw StandInError(409, "revision_conflict", "This changed on another device. Review the latest version.")
        val deleted = s.deleteRecord(record.id)
        return ok(RecordDeleted.serializer(), RecordDeleted(deleted.id, deleted.revision, true))
    }
    route("POST", "collaboration/preview")?.let { (household) ->
        val (householdId) = actor(household)
        val input = body(c, CollaborationPreviewBody.serializer())
        return ok(CollaborationPreview.serializer(), preview(input.id, input.intent, plan(householdId, input.id, input.intent)))
    }
    route("POST", "collaboration/apply")?.let { (household) ->
        val (householdId, who) = actor(household)
        val input = body(c, CollaborationApplyBody.serializer())
        val plan = plan(householdId, input.id, input.intent)
        if (preview(input.id, input.intent, plan).digest != input.expectedDigest)
            throw StandInError(409, "preview_stale", "The lists changed since this preview. Preview the change again.")
        return ok(CalendarRecord.serializer(), apply(householdId, input, plan, who))
    }
    route("POST", "collaboration/*/undo")?.let { (household, batchId) ->
        val (householdId) = actor(household)
        val input = body(c, CollaborationUndoBody.serializer())
        return ok(CalendarRecord.serializer(), undo(householdId, batchId!!, input))
    }
    return null
}

private fun text(data: JsonObject, key: String) = CalendarCollaborationPolicy.text(data, key)

private fun row(id: String, data: JsonObject, kind: String, operation: String) = CollaborationPreviewRow(
    id, text(data, "title"), kind, operation, text(data, "quantity"), text(data, "category"), text(data, "date"), text(data, "slot"))

// Records a plan creates get ids derived from the preview's id, so the same preview plans the same ids.
private fun CalendarBackendRoutes.plan(householdId: String, previewId: String, intent: CollaborationIntent): Plan {
    val live = s.records(householdId).filter { !it.deleted }
    fun record(id: String?, kind: String) = live.firstOrNull { it.id == id && it.kind == kind }
    val changes = mutableListOf<PlannedChange>()
    val skipped = mutableListOf<CollaborationPreviewRow>()
    var created = 0
    fun newId() = UUID.nameUUIDFromBytes("$previewId:${created++}".toByteArray()).toString()
    // New items for a list, skipping titles the list (or this plan) already holds.
    fun addItems(listId: String, rows: List<JsonObject>, present: List<CalendarRecord>) {
        val titles = present.map { text(it.data, "title").trim().lowercase() }.toMutableSet()
        rows.forEach { source ->
            val data = buildJsonObject {
                put("title", text(source, "title").trim()); put("quantity", text(source, "quantity")); put("category", text(source, "category"))
                put("listId", listId); put("completed", false)
            }
            val id = newId()
            if (!titles.add(text(data, "title").lowercase())) skipped += row(id, data, "item", "skip")
            else changes += PlannedChange(id, "item", data, row(id, data, "item", "create"))
        }
    }
    fun items(listId: String) = live.filter { it.kind == "item" && text(it.data, "listId") == listId }
    val title = when (intent.action) {
        "reorder" -> {
            val target = live.firstOrNull { it.id == intent.targetId && it.kind in setOf("list", "item") }
            requireInput(target != null && intent.placement in setOf("before", "after"), "Choose what to move.")
            val siblings = (if (target!!.kind == "list") live.filter { it.kind == "list" } else items(text(target.data, "listId"))).sortedWith(calendarCollaborationOrder)
            requireInput(siblings.any { it.id == intent.anchorId } && intent.anchorId != target.id, "Choose where to move it.")
            val order = siblings.filter { it.id != target.id }.toMutableList()
            order.add(order.indexOfFirst { it.id == intent.anchorId } + if (intent.placement == "after") 1 else 0, target)
            order.forEachIndexed { index, record ->
                val key = "1" + index.toString().padStart(4, '0')
                if (text(record.data, "orderKey") != key) {
                    val data = JsonObject(record.data + ("orderKey" to JsonPrimitive(key)))
                    changes += PlannedChange(record.id, record.kind, data, row(record.id, data, record.kind, "move"))
                }
            }
            if (target.kind == "list") "Reorder lists" else "Reorder list items"
        }
        "template" -> {
            val template = intent.template
                ?: record(intent.templateId, "listTemplate")?.data
                ?: CalendarCollaborationPolicy.templates().firstOrNull { text(it, "id") == intent.templateId }
            requireInput(template != null, "Choose a template.")
            val rows = (template!!["items"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
            val listId = if (intent.listId != null) intent.listId!!.also { requireInput(record(it, "list") != null, "Choose a list.") } else {
                val newTitle = intent.newListTitle.orEmpty().trim()
                requireInput(newTitle.isNotEmpty(), "Name the new list.")
                newId().also { id ->
                    val data = buildJsonObject { put("title", newTitle); put("category", text(template, "category")); put("memberIds", JsonArray(emptyList())) }
                    changes += PlannedChange(id, "list", data, row(id, data, "list", "create"))
                }
            }
            addItems(listId, rows, items(listId))
            "Apply template: " + text(template, "title")
        }
        "shopping" -> {
            val recipe = record(intent.recipeId, "recipe")
            requireInput(recipe != null && record(intent.listId, "list") != null, "Choose a recipe and a shopping list.")
            addItems(intent.listId!!, CalendarCollaborationPolicy.ingredients(recipe!!.data), items(intent.listId!!))
            "Shopping ingredients: " + text(recipe.data, "title")
        }
        "copy-week" -> {
            val from = runCatching { LocalDate.parse(intent.from) }.getOrNull()
            val to = runCatching { LocalDate.parse(intent.to) }.getOrNull()
            requireInput(from != null && to != null && from != to && intent.mode in setOf("append", "replace"), "Choose a valid week.")
            fun week(start: LocalDate) = live.filter { meal -> meal.kind == "meal" && runCatching { LocalDate.parse(text(meal.data, "date")) }.getOrNull()?.let { it >= start && it < start.plusDays(7) } == true }
            val destination = week(to!!)
            if (intent.mode == "replace") destination.forEach { changes += PlannedChange(it.id, "meal", null, row(it.id, it.data, "meal", "delete")) }
            week(from!!).forEach { meal ->
                val date = LocalDate.parse(text(meal.data, "date")).plusDays(java.time.temporal.ChronoUnit.DAYS.between(from, to)).toString()
                val data = JsonObject(meal.data - "orderKey" + ("date" to JsonPrimitive(date)))
                val id = newId()
                val present = intent.mode == "append" && destination.any { text(it.data, "date") == date && text(it.data, "slot") == text(data, "slot") && text(it.data, "title") == text(data, "title") }
                if (present) skipped += row(id, data, "meal", "skip") else changes += PlannedChange(id, "meal", data, row(id, data, "meal", "create"))
            }
            "Copy meal week: $from → $to"
        }
        "archive" -> {
            val recipe = record(intent.recipeId, "recipe")
            requireInput(recipe != null && intent.mode in setOf("keep", "delete"), "Choose a recipe.")
            changes += PlannedChange(recipe!!.id, "recipe", null, row(recipe.id, recipe.data, "recipe", "archive"))
            if (intent.mode == "delete") live.filter { it.kind == "meal" && text(it.data, "recipeId") == recipe.id }
                .forEach { changes += PlannedChange(it.id, "meal", null, row(it.id, it.data, "meal", "delete")) }
            "Archive recipe: " + text(recipe.data, "title")
        }
        else -> throw StandInError(400, "invalid_request", "Choose a collaboration change.")
    }
    return Plan(title, changes, skipped, changes.mapNotNull { change -> live.firstOrNull { it.id == change.id } })
}

// The digest covers what the plan would write and the revisions it was computed from.
private fun CalendarBackendRoutes.preview(id: String, intent: CollaborationIntent, plan: Plan): CollaborationPreview {
    val basis = plan.changes.joinToString("\n") { "${it.id}|${it.kind}|${it.data}" } + "\n" + plan.reads.joinToString(",") { "${it.id}@${it.revision}" } +
        "\n" + plan.skipped.joinToString(",") { it.title }
    val digest = MessageDigest.getInstance("SHA-256").digest(basis.toByteArray()).joinToString("") { "%02x".format(it) }
    return CollaborationPreview(id, intent, digest, plan.title, plan.changes.count { it.row.operation == "create" }.toLong(),
        plan.changes.count { it.row.operation != "create" }.toLong(), plan.skipped.size.toLong(), plan.changes.map { it.row } + plan.skipped)
}

private fun CalendarBackendRoutes.apply(householdId: String, input: CollaborationApplyBody, plan: Plan, who: Pair<String, String>): CalendarRecord {
    s.collaborationUndo[input.id]?.let { return s.records.getValue(input.id) }
    s.collaborationUndo[input.id] = plan.changes.map { change -> change.id to s.records[change.id]?.takeIf { !it.deleted } }
    plan.changes.forEach { change -> if (change.data == null) s.deleteRecord(change.id) else s.seedRecord(householdId, change.kind, change.data, change.id) }
    val counts = preview(input.id, input.intent, plan)
    return s.seedRecord(householdId, "collaborationBatch", buildJsonObject {
        put("action", input.intent.action); put("title", plan.title); put("actorId", who.first); put("actorName", who.second)
        put("status", "applied"); put("createdCount", counts.createdCount); put("changedCount", counts.changedCount)
        put("skippedCount", counts.skippedCount); put("createdAt", s.now().toString())
    }, input.id)
}

// Undo puts back each record the batch touched, unless it changed again since.
private fun CalendarBackendRoutes.undo(householdId: String, batchId: String, input: CollaborationUndoBody): CalendarRecord {
    val batch = s.records[batchId]?.takeIf { it.householdId == householdId && it.kind == "collaborationBatch" && !it.deleted }
        ?: throw StandInError(404, "not_found", "This batch no longer exists.")
    if (input.expectedRevision != batch.revision || text(batch.data, "status") != "applied")
        throw StandInError(409, "revision_conflict", "This batch changed since. Review the latest version.")
    s.collaborationUndo.getValue(batchId).filter { (id, _) -> s.records[id].let { it == null || it.revision < batch.revision } }
        .forEach { (id, previous) -> if (previous == null) s.deleteRecord(id) else s.seedRecord(householdId, previous.kind, previous.data, id) }
    return s.seedRecord(householdId, "collaborationBatch", JsonObject(batch.data + ("status" to JsonPrimitive("undone"))), batchId)
}
