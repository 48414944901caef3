// Stand-in for the calendar backend's record and event endpoints (households/{h}/records/{kind}, records/{id}, events/{id}, events/{id}/classification) and the phone's live updates (households/{h}/watch): saves, edits and deletes records against their revisions; a stale revision answers 409 revision_conflict, as the outbox expects.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.CalendarCategoryPolicy
import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.CalendarTimeEngine
import app.lorsaza.calendar.core.ClassificationMutation
import app.lorsaza.calendar.core.DeleteRecordBody
import app.lorsaza.calendar.core.EventChange
import app.lorsaza.calendar.core.EventDeleteBody
import app.lorsaza.calendar.core.EventEditBody
import app.lorsaza.calendar.core.EventException
import app.lorsaza.calendar.core.RecordDeleted
import app.lorsaza.calendar.core.RecordMutation
import app.lorsaza.calendar.core.SyncSignal
import app.lorsaza.calendar.core.WatchRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

private val recordKinds = listOf("event", "category", "task", "list", "item", "recipe", "meal", "reward", "taskTemplate", "listTemplate", "mealPreferences")

internal fun CalendarBackendRoutes.eventsRoutes(c: StandInCall): StandInReply? {
    c.on("POST", "households/*/records/*")?.let { (h, kind) -> return ok(CalendarRecord.serializer(), saveRecord(c, h, kind, body(c, RecordMutation.serializer()))) }
    c.on("DELETE", "households/*/records/*")?.let { (h, id) ->
        val body = body(c, DeleteRecordBody.serializer())
        val record = current(c, h, id, body.expectedRevision)
        return ok(RecordDeleted.serializer(), RecordDeleted(id, s.stored(record.copy(deleted = true)).revision, true))
    }
    c.on("PATCH", "households/*/events/*/classification")?.let { (h, id) ->
        val body = body(c, ClassificationMutation.serializer())
        requireInput(body.mode in listOf("automatic", "manual") && (body.mode == "automatic" || body.categoryId != null), "Choose a category.")
        val record = writable(c, h, id)
        // An event of another calendar keeps its data: the classification goes into its series info, one per slot.
        val request = Json.encodeToJsonElement(ClassificationMutation.serializer(), body) as JsonObject
        if (record.eventInfo != null && body.expectedVersion != CalendarCategoryPolicy.metadataVersion(record, request)) {
            throw StandInError(409, "revision_conflict", "This category changed elsewhere.")
        }
        return ok(CalendarRecord.serializer(), s.stored(CalendarCategoryPolicy.project(record, request)))
    }
    // A phone's live updates: the reply comes once the household moved past the cursor ("epoch.revision"),
    // or unchanged after waitSeconds (at most 25).
    c.on("POST", "households/*/watch")?.let { (h) ->
        val body = body(c, WatchRequest.serializer())
        s.role(h, user(c).id) ?: throw StandInError(403, "forbidden", "You are not a member of this household.")
        var rounds = (body.waitSeconds ?: 25).coerceIn(0, 25) * 10
        while (true) {
            val entry = s.household(h)
            val changed = body.cursor != "${entry.epoch}.${entry.revision}"
            if (changed || rounds-- <= 0) return ok(SyncSignal.serializer(), SyncSignal(changed, entry.revision, s.now().toString()))
            // The wait lets go of the lock, so other calls go on meanwhile and bring the change it waits for.
            (s as java.lang.Object).wait(100)
        }
    }
    c.on("PATCH", "households/*/events/*")?.let { (h, id) -> return ok(EventChange.serializer(), editEvent(c, h, id, body(c, EventEditBody.serializer()))) }
    c.on("DELETE", "households/*/events/*")?.let { (h, id) -> return ok(RecordDeleted.serializer(), deleteEvent(c, h, id, body(c, EventDeleteBody.serializer()))) }
    return null
}

internal fun CalendarBackendRoutes.deleteEvent(c: StandInCall, h: String, id: String, body: EventDeleteBody): RecordDeleted {
    val record = current(c, h, id, body.expectedRevision)
    val key = body.recurrenceDate.orEmpty()
    val kept = when (body.scope) {
        "series" -> null
        "one" -> record.also { s.exceptions[id to key] = EventException(id, key, true, JsonObject(emptyMap()), 0) }
        else -> CalendarTimeEngine.split(record.data, key, record.data).first?.let { record.copy(data = it) }
    }
    s.exceptions.keys.removeAll { it.first == id && kept == null }
    val saved = s.stored(kept ?: record.copy(deleted = true))
    return RecordDeleted(id, saved.revision, kept == null)
}

/** The household's record [id] for a member who may write, at [expected] revision; another revision is a conflict. */
private fun CalendarBackendRoutes.current(c: StandInCall, householdId: String, id: String, expected: Long): CalendarRecord {
    val record = writable(c, householdId, id)
    if (record.revision != expected) throw StandInError(409, "revision_conflict", "This item changed elsewhere. Review the cloud version.")
    return record
}

private fun CalendarBackendRoutes.writable(c: StandInCall, householdId: String, id: String): CalendarRecord {
    val role = writerRole(c, householdId) ?: throw StandInError(403, "forbidden", "You are not a member of this household.")
    if (role == "viewer") throw StandInError(403, "forbidden", "Viewers cannot change the calendar.")
    return s.records[id]?.takeIf { it.householdId == householdId && !it.deleted } ?: throw StandInError(404, "item_deleted", "This item was deleted.")
}

internal fun CalendarBackendRoutes.saveRecord(c: StandInCall, householdId: String, kind: String, body: RecordMutation): CalendarRecord {
    requireInput(kind in recordKinds, "Unsupported record kind.")
    requireInput(body.id.isNotBlank(), "A record id is required.")
    if (kind == "event") requireInput(runCatching { CalendarTimeEngine.validate(body.data) }.isSuccess, "Check the event's start, end and repeat.")
    if (kind == "category") requireInput(body.data["title"]?.toString()?.trim('"')?.isNotBlank() == true, "Enter a category name.")
    val existing = s.records[body.id]
    if (body.expectedRevision == 0L && existing == null) {
        if (writerRole(c, householdId).let { it == null || it == "viewer" }) throw StandInError(403, "forbidden", "You cannot add to this calendar.")
        return s.stored(CalendarRecord(body.id, householdId, kind, body.data, 0, false, ""))
    }
    if (existing != null && existing.kind != kind) throw StandInError(409, "id_in_use", "This id is taken.")
    return s.stored(current(c, householdId, body.id, body.expectedRevision).copy(data = body.data))
}

internal fun CalendarBackendRoutes.editEvent(c: StandInCall, householdId: String, id: String, body: EventEditBody): EventChange {
    val record = current(c, householdId, id, body.expectedRevision)
    requireInput(runCatching { CalendarTimeEngine.validate(body.data) }.isSuccess, "Check the event's start, end and repeat.")
    val key = body.recurrenceDate.orEmpty()
    var spawned: CalendarRecord? = null
    val saved = when (body.scope) {
        "series" -> {
            if (body.resetExceptions == true) s.exceptions.keys.removeAll { it.first == id }
            s.stored(record.copy(data = body.data))
        }
        "one" -> {
            requireInput(key.isNotBlank(), "Choose the occurrence to change.")
            s.exceptions[id to key] = EventException(id, key, false, body.data, 0)
            s.stored(record)
        }
        else -> {
            val newId = body.newSeriesId ?: throw StandInError(400, "invalid_request", "A new series id is required.")
            val (previous, next) = CalendarTimeEngine.split(record.data, key, body.data)
            spawned = s.stored(CalendarRecord(newId, householdId, "event", next, 0, false, ""))
            s.stored(if (previous == null) record.copy(deleted = true) else record.copy(data = previous))
        }
    }
    return EventChange(saved, spawned, body.scope, s.exceptions(id))
}
