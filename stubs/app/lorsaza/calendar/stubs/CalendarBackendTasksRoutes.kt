// Stand-in for the calendar backend's tasks, task schedules and rewards: records of kind task,
// taskTemplate and reward, the task occurrences a schedule makes, actions on them with the stars
// they award, their activity history, and reward requests; each with its display twin, and a display's
// tick of a whole task (display/tasks/{id}/complete).
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.CalendarTaskPolicy
import app.lorsaza.calendar.core.CalendarZones
import app.lorsaza.calendar.core.DeleteRecordBody
import app.lorsaza.calendar.core.RecordDeleted
import app.lorsaza.calendar.core.RecordMutation
import app.lorsaza.calendar.core.RewardRedemptionData
import app.lorsaza.calendar.core.RewardRequestBody
import app.lorsaza.calendar.core.TaskActionBody
import app.lorsaza.calendar.core.TaskActivity
import app.lorsaza.calendar.core.TaskCompletionBody
import app.lorsaza.calendar.core.TaskHistoryBody
import app.lorsaza.calendar.core.TaskHistoryPage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonPrimitive

private val taskKinds = listOf("task", "taskTemplate", "reward")
private val taskJson = Json { encodeDefaults = true; explicitNulls = false }

/** Who acts: a household member (phone) or a display that may edit. */
private class TaskActor(val householdId: String, val id: String, val kind: String, val name: String)

internal fun CalendarBackendRoutes.taskRoutes(c: StandInCall): StandInReply? {
    c.on("POST", "households/*/records/*")?.let { (h, kind) -> if (kind in taskKinds) return saveTaskRecord(member(c, h), kind, body(c, RecordMutation.serializer())) }
    c.on("POST", "display/records/*")?.let { (kind) -> if (kind in taskKinds) return saveTaskRecord(display(c), kind, body(c, RecordMutation.serializer())) }
    c.on("DELETE", "households/*/records/*")?.let { (h, id) -> if (s.records[id]?.kind in taskKinds) return deleteTaskRecord(member(c, h), id, body(c, DeleteRecordBody.serializer())) }
    c.on("DELETE", "display/records/*")?.let { (id) -> if (s.records[id]?.kind in taskKinds) return deleteTaskRecord(display(c), id, body(c, DeleteRecordBody.serializer())) }
    c.on("POST", "households/*/task-occurrences/*/actions")?.let { (h, id) -> return taskAction(member(c, h), id, c.body) { parentGrant(c, h) } }
    c.on("POST", "display/task-occurrences/*/actions")?.let { (id) -> return taskAction(display(c), id, c.body) { throw StandInError(403, "parent_required", "A parent must approve this.") } }
    c.on("POST", "display/tasks/*/complete")?.let { (id) -> return completeTask(display(c), id, body(c, TaskCompletionBody.serializer())) }
    c.on("POST", "households/*/task-occurrences/*/history")?.let { (h, id) -> return taskHistory(member(c, h), id, body(c, TaskHistoryBody.serializer())) }
    c.on("POST", "display/task-occurrences/*/history")?.let { (id) -> return taskHistory(display(c), id, body(c, TaskHistoryBody.serializer())) }
    c.on("POST", "households/*/rewards/*/requests")?.let { (h, id) -> return requestReward(member(c, h), id, body(c, RewardRequestBody.serializer())) }
    c.on("POST", "display/rewards/*/requests")?.let { (id) -> return requestReward(display(c), id, body(c, RewardRequestBody.serializer())) }
    return null
}

private fun CalendarBackendRoutes.member(c: StandInCall, householdId: String): TaskActor {
    val user = user(c)
    val member = s.members.values.firstOrNull { it.householdId == householdId && it.userId == user.id && it.revokedAt == null }
        ?: throw StandInError(403, "forbidden", "You are not a member of this household.")
    if (member.role == "viewer") throw StandInError(403, "forbidden", "Viewers can't change tasks or rewards.")
    return TaskActor(householdId, member.id, "member", member.name)
}

private fun CalendarBackendRoutes.display(c: StandInCall): TaskActor {
    val device = device(c)
    if (device.configuration.allowEditing != true) throw StandInError(403, "display_read_only", "This display may not edit.")
    return TaskActor(device.householdId, device.id, "display", device.configuration.name)
}

private fun CalendarBackendRoutes.record(actor: TaskActor, id: String, kind: String): CalendarRecord =
    s.records[id]?.takeIf { it.householdId == actor.householdId && it.kind == kind && !it.deleted }
        ?: throw StandInError(404, "not_found", "This $kind does not exist.")

private fun CalendarBackendRoutes.reply(record: CalendarRecord) = ok(CalendarRecord.serializer(), record)

private fun CalendarBackendRoutes.saveTaskRecord(actor: TaskActor, kind: String, body: RecordMutation): StandInReply {
    val existing = s.records[body.id]
    if ((existing?.revision ?: 0L) != body.expectedRevision) throw StandInError(409, "revision_conflict", "This changed elsewhere. Review the latest version.")
    requireInput(existing == null || (existing.kind == kind && existing.householdId == actor.householdId), "This record belongs elsewhere.")
    runCatching {
        when (kind) {
            "task" -> CalendarTaskPolicy.validate(body.data)
            "taskTemplate" -> {
                require(CalendarTaskPolicy.text(body.data, "name").trim().length in 1..160) { "Enter a template name." }
                CalendarTaskPolicy.validate(body.data["definition"]!!.jsonObject)
            }
            else -> require(CalendarTaskPolicy.text(body.data, "title").trim().length in 1..160 &&
                (body.data["cost"]?.jsonPrimitive?.longOrNull ?: 0L) in 1..100_000) { "Enter a title and a star cost from 1 to 100000." }
        }
    }.onFailure { throw StandInError(400, "invalid_request", it.message ?: "Invalid $kind.") }
    val saved = s.stored(CalendarRecord(body.id, actor.householdId, kind, body.data, 0L, false, ""))
    if (kind == "task") materialize(saved)
    return reply(saved)
}

/**
 * A schedule's dated tasks through 90 days from today in the household's zone: each untouched open
 * one is (re)written from the schedule, started, closed or customized ones stay as they are.
 */
private fun CalendarBackendRoutes.materialize(task: CalendarRecord) {
    val entry = s.household(task.householdId)
    val through = CalendarZones.local(s.now(), entry.timeZone).toLocalDate().plusDays(90).toString()
    CalendarTaskPolicy.dates(task.data, maxOf(through, CalendarTaskPolicy.text(task.data, "due"))).forEach { (date, ordinal) ->
        val next = CalendarTaskPolicy.occurrence(task, date, ordinal, s.members(task.householdId))
        val current = s.records[next.id]
        if (current == null || (CalendarTaskPolicy.text(current.data, "status") == "open" && !CalendarTaskPolicy.flag(current.data, "customized") &&
                CalendarTaskPolicy.steps(current.data).none { CalendarTaskPolicy.flag(it, "done") })) s.stored(next)
    }
}

private fun CalendarBackendRoutes.deleteTaskRecord(actor: TaskActor, id: String, body: DeleteRecordBody): StandInReply {
    val record = s.records[id]!!
    requireInput(record.householdId == actor.householdId && !record.deleted, "This record does not exist.")
    if (record.revision != body.expectedRevision) throw StandInError(409, "revision_conflict", "This changed elsewhere. Review the latest version.")
    val deleted = s.stored(record.copy(deleted = true))
    // Archiving a schedule drops its untouched open tasks; done ones stay in the history.
    if (record.kind == "task") s.records.values.filter {
        it.kind == "taskOccurrence" && !it.deleted && CalendarTaskPolicy.text(it.data, "seriesId") == id && CalendarTaskPolicy.text(it.data, "status") == "open"
    }.forEach { s.stored(it.copy(deleted = true)) }
    return ok(RecordDeleted.serializer(), RecordDeleted(deleted.id, deleted.revision, true))
}

/** An owner or admin holding a live parent grant for the household (family PIN), as protected task actions need. */
private fun CalendarBackendRoutes.parentGrant(c: StandInCall, householdId: String) {
    val user = user(c)
    val grant = c.parentGrant?.let { s.parentGrants[it] }
    if (s.role(householdId, user.id) !in listOf("owner", "admin") || grant == null || grant.householdId != householdId ||
        grant.userId != user.id || !s.now().isBefore(grant.expiresAt)) throw StandInError(403, "parent_required", "A parent must approve this.")
}

/** [parent] refuses a protected action (approve, reject, undo of a reviewed task) unless a parent holds a live grant. */
private fun CalendarBackendRoutes.taskAction(actor: TaskActor, id: String, raw: String, parent: () -> Unit): StandInReply {
    val intent = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: throw StandInError(400, "invalid_request", "Invalid task action.")
    val body = runCatching { taskJson.decodeFromJsonElement(TaskActionBody.serializer(), intent) }.getOrNull() ?: throw StandInError(400, "invalid_request", "Invalid task action.")
    val record = record(actor, id, "taskOccurrence")
    if (record.revision != body.expectedRevision) throw StandInError(409, "revision_conflict", "This task changed. Review its latest state.")
    if (CalendarTaskPolicy.protectedAction(record, intent)) parent()
    val projected = runCatching { CalendarTaskPolicy.project(record, intent, s.now().toString()) }
        .getOrElse { throw StandInError(400, "invalid_request", it.message ?: "Invalid task action.") }
    val before = CalendarTaskPolicy.text(record.data, "status")
    val after = CalendarTaskPolicy.text(projected.data, "status")
    val balances = s.taskBalances.getOrPut(actor.householdId) { linkedMapOf() }
    var data = JsonObject(projected.data + ("actorName" to JsonPrimitive(actor.name)))
    // Stars go to every assigned member when a task is completed and come back when that is undone.
    if (before != "completed" && after == "completed") {
        val points = record.data["points"]?.jsonPrimitive?.longOrNull ?: 0L
        val awarded = CalendarTaskPolicy.strings(record.data, "memberIds")
        awarded.forEach { balances[it] = (balances[it] ?: 0L) + points }
        data = JsonObject(data + ("awardedMemberIds" to JsonArray(awarded.map(::JsonPrimitive))))
    } else if (before == "completed" && after != "completed") {
        val points = record.data["points"]?.jsonPrimitive?.longOrNull ?: 0L
        CalendarTaskPolicy.strings(record.data, "awardedMemberIds").forEach { balances[it] = (balances[it] ?: 0L) - points }
        data = JsonObject(data + ("awardedMemberIds" to JsonArray(emptyList())))
    }
    val saved = s.stored(projected.copy(data = data))
    s.taskActivity.getOrPut(id) { mutableListOf() } += TaskActivity(
        s.newId("activity"), actor.householdId, id, CalendarTaskPolicy.text(record.data, "seriesId"), saved.revision, body.action, after,
        actor.name, saved.updatedAt, body.note.orEmpty(), buildJsonObject { }, actor.id, actor.kind,
    )
    return reply(saved)
}

/** A task marked done, or open again, as a whole. */
private fun CalendarBackendRoutes.completeTask(actor: TaskActor, id: String, body: TaskCompletionBody): StandInReply {
    val record = record(actor, id, "task")
    if (record.revision != body.expectedRevision) throw StandInError(409, "revision_conflict", "This task changed. Review its latest state.")
    return reply(s.stored(record.copy(data = JsonObject(record.data + ("completed" to JsonPrimitive(body.completed))))))
}

private fun CalendarBackendRoutes.taskHistory(actor: TaskActor, id: String, body: TaskHistoryBody): StandInReply {
    record(actor, id, "taskOccurrence")
    val limit = (body.limit ?: 20L).coerceIn(1L, 100L).toInt()
    val older = s.taskActivity[id].orEmpty().filter { body.beforeRevision == null || it.revision < body.beforeRevision!! }.sortedByDescending { it.revision }
    val page = older.take(limit)
    return ok(TaskHistoryPage.serializer(), TaskHistoryPage(page, if (older.size > limit) page.last().revision else null))
}

private fun CalendarBackendRoutes.requestReward(actor: TaskActor, rewardId: String, body: RewardRequestBody): StandInReply {
    val reward = record(actor, rewardId, "reward")
    if (reward.revision != body.rewardRevision) throw StandInError(409, "revision_conflict", "This reward changed. Review it before asking again.")
    val member = s.members[body.memberId]?.takeIf { it.householdId == actor.householdId && it.revokedAt == null }
        ?: throw StandInError(404, "not_found", "This member does not exist.")
    requireInput(body.mode in listOf(null, "request"), "Only a parent may redeem directly.")
    requireInput(s.records[body.id] == null, "This request exists already.")
    val data = RewardRedemptionData(
        CalendarTaskPolicy.text(reward.data, "title"), reward.id, reward.revision, member.id, member.name,
        reward.data["cost"]?.jsonPrimitive?.longOrNull ?: 0L, "requested", "request", s.now().toString(),
        actor.id, actor.kind, actor.name, lastActorName = actor.name, lastNote = "",
    )
    val saved = s.stored(CalendarRecord(body.id, actor.householdId, "rewardRedemption", taskJson.encodeToJsonElement(RewardRedemptionData.serializer(), data).jsonObject, 0L, false, ""))
    return reply(saved)
}
