/*
 * Keeps an offline calendar replica in step with server pull pages and a queue of local changes,
 * always returning new CalendarReplica copies instead of mutating. Local edits enter the outbox
 * through enqueue, next picks the first sendable one, mark schedules retries, and acknowledge
 * folds the server's confirmation into the snapshot and rebases the operations that waited on it.
 * apply merges full or delta pages into the snapshot, raises per-record version floors in
 * recordVersions, and prunes queued work that new access grants forbid. project overlays pending
 * optimistic records on the snapshot, and cache expands events from that view over a window seven
 * days back and ninety days ahead. differences and merge support three-way field conflict
 * resolution.
 */
package app.lorsaza.calendar.core

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * Holds no mutable state apart from the constant below; every function takes a replica and returns
 * the result.
 */
object CalendarSyncEngine {
    // A page carrying this delta changes nothing in the replica.
    private val emptyDelta = SyncDelta(
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        null,
        null,
        null,
        null,
        null,
        emptyList(),
    )

    /**
     * Starts a household with empty outbox, drafts, notices, version floors and occurrence cache;
     * apply later rejects any page whose householdId differs from the one given here.
     */
    fun empty(householdId: String) = CalendarReplica(
        1L,
        householdId,
        accessRevision = 0L,
        outbox = emptyList(),
        drafts = emptyList(),
        notices = emptyList(),
        recordVersions = emptyMap(),
        occurrences = emptyList(),
        windowFrom = null,
        windowThrough = null,
    )

    /**
     * Recomputes occurrences only when the stored window no longer matches today's window, so
     * after a change to the snapshot or outbox the cache is refreshed only by calling cache
     * directly.
     */
    fun reuseCache(state: CalendarReplica, now: Instant = Instant.now()): CalendarReplica {
        val snapshot = state.snapshot ?: return state
        // "Today" is taken in the household's time zone, so the window moves at the household's
        // midnight, not the device's.
        val today = CalendarZones.local(now, snapshot.household.timeZone).toLocalDate()
        // For day D the expected bounds are D-7 and D+90 as LocalDate strings; a replica cached
        // yesterday fails this check and is rebuilt.
        return if (state.windowFrom == today.minusDays(7).toString() &&
            state.windowThrough == today.plusDays(90).toString()
        ) {
            state
        } else {
            cache(state, now)
        }
    }

    fun cache(state: CalendarReplica, now: Instant = Instant.now()): CalendarReplica {
        // Expands from project, so pending optimistic edits show in the occurrence list; with no
        // snapshot the cache and its window are cleared.
        val snapshot = project(state)
            ?: return state.copy(occurrences = emptyList(), windowFrom = null, windowThrough = null)
        val today = CalendarZones.local(now, snapshot.household.timeZone).toLocalDate()
        val from = today.minusDays(7).toString()
        val through = today.plusDays(90).toString()
        // Only live event records are expanded, each given just its own series exceptions; sorting
        // by start and then id keeps the order stable when starts tie.
        val occurrences = snapshot.records.asSequence()
            .filter { it.kind == "event" && !it.deleted }
            .flatMap { record ->
                CalendarTimeEngine.expand(
                    record,
                    from,
                    through,
                    snapshot.household.timeZone,
                    snapshot.eventExceptions.orEmpty().filter { it.seriesId == record.id },
                ).asSequence()
            }
            .sortedWith(compareBy<Occurrence> { it.start }.thenBy { it.id })
            .toList()
        // The stored bounds are what reuseCache compares against.
        return state.copy(windowFrom = from, windowThrough = through, occurrences = occurrences)
    }

    fun enqueue(state: CalendarReplica, op: LocalOperation): CalendarReplica {
        // Operations are rejected outright, not merged, when they name another household or reuse
        // an id already queued.
        require(op.householdId == state.householdId)
        require(state.outbox.none { it.id == op.id })
        // The 501st queued operation throws until earlier ones are synced or resolved.
        require(state.outbox.size < 500) { "Sync or resolve saved changes first." }
        // A null dependsOn passes because the let yields null and null != false; otherwise the
        // parent must be queued for the same user and household.
        require(op.dependsOn?.let { parent -> state.outbox.any { it.id == parent && it.userId == op.userId && it.householdId == op.householdId } } != false) { "Invalid operation dependency." }

        // The newest queued operation on the same entity becomes this one's parent further down,
        // so edits to one record replay in order.
        val previous = state.outbox.lastOrNull { it.entityId == op.entityId }
        val base = op.base
        val server = state.snapshot?.records?.firstOrNull { it.id == op.entityId }
        // Qualifies a fresh step or complete action on an open task occurrence whose server copy
        // moved ahead in revision only, with status, systemNoteCode and all data except actorName
        // unchanged. Example: base and expectedRevision 4, server revision 6, both open: the
        // action is rebased to expect 6. It must be the first operation for that entity, and the
        // stored floor may not exceed the server copy.
        val reorder = previous == null &&
            op.dependsOn == null &&
            op.kind == "taskOccurrence" &&
            op.method == "POST" &&
            op.path.endsWith("/task-occurrences/${op.entityId}/actions") &&
            op.status == "pending" &&
            op.attempts == 0L &&
            (op.body["action"]?.jsonPrimitive?.content in listOf("step", "complete")) &&
            (op.body["data"] == null || op.body["data"] == kotlinx.serialization.json.JsonNull) &&
            base != null &&
            server != null &&
            base.id == server.id &&
            base.householdId == op.householdId &&
            server.householdId == op.householdId &&
            base.kind == "taskOccurrence" &&
            server.kind == base.kind &&
            !base.deleted &&
            !server.deleted &&
            base.revision > 0 &&
            op.body["expectedRevision"]?.jsonPrimitive?.longOrNull == base.revision &&
            server.revision > base.revision &&
            (state.recordVersions[server.id] ?: 0L) <= server.revision &&
            base.data["status"] == kotlinx.serialization.json.JsonPrimitive("open") &&
            server.data["status"] == kotlinx.serialization.json.JsonPrimitive("open") &&
            base.systemNoteCode == server.systemNoteCode &&
            base.data.filterKeys { it != "actorName" } == server.data.filterKeys { it != "actorName" }

        // On a rebase the body, base and optimistic record all move to the newer server record so
        // they agree with each other.
        var queued = if (reorder) {
            op.copy(
                body = kotlinx.serialization.json.JsonObject(
                    op.body + ("expectedRevision" to kotlinx.serialization.json.JsonPrimitive(server!!.revision))
                ),
                base = server,
                optimistic = CalendarTaskPolicy.project(server, op.body, op.createdAt),
            )
        } else {
            op
        }
        // Parent choice order: earlier operation on the same entity, then the caller's dependsOn,
        // then whatever the collaboration policy derives from the outbox.
        queued = queued.copy(
            dependsOn = previous?.id ?: queued.dependsOn ?: CalendarCollaborationPolicy.dependency(state.outbox, queued),
        )
        // Successive task-occurrence actions compound: the new optimistic record is projected from
        // the previous optimistic result, and the first unconfirmed base is kept for the chain.
        if (op.kind == "taskOccurrence" && previous?.optimistic != null) {
            queued = queued.copy(
                optimistic = CalendarTaskPolicy.project(previous.optimistic!!, op.body, op.createdAt),
                unconfirmedBase = previous.unconfirmedBase ?: op.unconfirmedBase,
            )
        }
        // Appending preserves queue order, which next relies on to send earlier work first.
        return state.copy(outbox = state.outbox + queued)
    }

    fun apply(state: CalendarReplica, page: SyncPage): CalendarReplica {
        require(page.householdId == state.householdId) { "Sync household mismatch." }
        // A page built on another cursor is accepted only as a repeat whose cursor already matches
        // ours, and then changes nothing; anything else throws. Example: state at C2, page from C1
        // to C2 is ignored.
        if (page.baseCursor != state.cursor) {
            check(page.cursor == state.cursor) { "Sync response is out of order." }
            return state
        }
        // Only these reset reasons discard version floors; other resets, such as access_changed,
        // keep them.
        val restart = page.reset && page.resetReason in listOf("history_reset", "invalid_cursor")
        // Unless restarting, a page older than a confirmation already recorded by acknowledge is
        // refused rather than allowed to roll records back.
        require(restart || (state.recordVersions.values.maxOrNull() ?: 0L) <= page.latestRevision) {
            "A newer confirmation is already saved. Pull again."
        }
        // An empty, up-to-date page with no pending work only refreshes lastSyncedAt.
        if (
            !page.reset &&
            !page.hasMore &&
            page.delta == emptyDelta &&
            page.access.isEmpty() &&
            state.outbox.isEmpty() &&
            state.snapshot?.let { it.cursor == page.revision && page.revision == page.latestRevision } == true &&
            page.cursor == state.cursor &&
            page.epoch == state.epoch &&
            page.accessRevision == state.accessRevision
        ) {
            // Returns the same instance when even the server time is unchanged.
            return if (state.lastSyncedAt == page.serverTime) {
                state
            } else {
                state.copy(lastSyncedAt = page.serverTime)
            }
        }

        val produced = page.snapshot
        val versions = if (restart) linkedMapOf<String, Long>() else state.recordVersions.toMutableMap()
        val base: Snapshot
        val removalScope: Set<String>?
        if (page.reset) {
            base = checkNotNull(produced) { "Missing reset snapshot." }
            // The ids kept by the reset; used below to treat anything outside them as unreadable
            // after an access_changed reset.
            removalScope = base.records.mapTo(hashSetOf()) { it.id }
            state.snapshot?.records.orEmpty()
                .filter { it.id !in removalScope }
                .forEach { record ->
                    versions[record.id] = maxOf(versions[record.id] ?: 0L, page.revision)
                }
        } else {
            // Delta pages need an existing snapshot to build on and throw otherwise.
            val current = checkNotNull(state.snapshot) { "Missing delta base." }
            val delta = checkNotNull(page.delta) { "Missing delta." }
            removalScope = null
            val records = current.records.associateBy { it.id }.toMutableMap()
            // Tombstones only raise version floors; records leave the map through removedIds.
            delta.removedIds.forEach { records.remove(it) }
            delta.tombstones.forEach { versions[it.id] = maxOf(versions[it.id] ?: 0L, it.revision) }
            delta.records.forEach { incoming ->
                if ((records[incoming.id]?.revision ?: -1L) <= incoming.revision) {
                    records[incoming.id] = incoming
                }
            }
            // Null delta sections leave the current ones in place, and every series named in
            // eventSeriesIds has its exceptions replaced by the delta's list, even if that list is
            // empty.
            base = current.copy(
                household = delta.household ?: current.household,
                members = delta.members ?: current.members,
                records = records.values.toList(),
                balances = delta.balances ?: current.balances,
                rewardLedger = delta.rewardLedger ?: current.rewardLedger,
                devices = delta.devices ?: current.devices,
                cursor = page.revision,
                calendars = delta.calendars ?: current.calendars,
                eventExceptions =
                    (current.eventExceptions ?: emptyList())
                        .filterNot { it.seriesId in delta.eventSeriesIds } + delta.eventExceptions,
            )
        }
        // Floors never go down: each one becomes the maximum of the old floor, the record
        // revisions and any grant revisions.
        base.records.forEach { record ->
            versions[record.id] = maxOf(versions[record.id] ?: 0L, record.revision)
        }
        page.access.forEach { grant ->
            grant.revision?.let { revision ->
                versions[grant.id] = maxOf(versions[grant.id] ?: 0L, revision)
            }
        }

        // Entities the outbox is still creating (expectedRevision 0 or absent and no base) or task
        // occurrences still awaited; an unreadable grant does not remove their work.
        val expectedOperationIds = state.outbox
            .filter { operation ->
                val expected = operation.body["expectedRevision"]?.jsonPrimitive?.longOrNull ?: 0L
                (expected == 0L && operation.base == null) ||
                    CalendarTaskPolicy.awaitsOccurrence(operation)
            }
            .mapTo(hashSetOf()) { it.entityId }
        val grants = page.access.associateBy { it.id }
        val blocked = hashSetOf<String>()
        // Each operation is dropped, marked conflict item_deleted, marked blocked
        // permission_changed, or kept, depending on its grant.
        val accessSafeOutbox = state.outbox.mapNotNull { operation ->
            val grant = grants[operation.entityId]
                ?: removalScope?.takeIf {
                    page.resetReason == "access_changed" && operation.entityId !in it
                }?.let {
                    EntityAccess(operation.entityId, readable = false, editable = false, deleted = false)
                }
            val expectedExists = operation.entityId in expectedOperationIds
            // Dropping one operation blocks its entity, and the filter further down then removes
            // every other queued operation on that entity too.
            if (grant != null && !grant.readable && !expectedExists) {
                blocked += operation.entityId
                null
            } else if (grant?.deleted == true) {
                operation.copy(status = "conflict", errorCode = "item_deleted")
            } else if (grant?.readable == true) {
                // Classification PATCHes follow classifiable when the grant sets it, so a user may
                // still recategorise a record they cannot edit.
                val allowed = if (
                    operation.method == "PATCH" &&
                    operation.path.endsWith("/classification") &&
                    grant.classifiable != null
                ) {
                    grant.classifiable
                } else {
                    grant.editable
                }
                if (allowed) {
                    operation
                } else {
                    operation.copy(status = "blocked", errorCode = "permission_changed")
                }
            } else {
                operation
            }
        }
        // Drafts for records being created are never checked, and drafts use only explicit grants,
        // not the synthesised ones above.
        val accessSafeDrafts = state.drafts.filter { draft ->
            val grant = draft.recordId?.takeIf { it !in expectedOperationIds }?.let { grants[it] }
            if (grant != null && !grant.readable) {
                blocked += draft.recordId!!
                false
            } else {
                true
            }
        }

        // Cached weather survives only for the same place, and the dashboard selection only while
        // that member still exists.
        val cachedForecast = state.weather?.takeIf { it.place == base.household.weatherPlace }
        val cachedDashboard = state.dashboardMember?.takeIf { selected ->
            base.members.any { it.id == selected }
        }
        // hasMore is passed to both outbox policies so they can tell whether the page is the last
        // of the pull.
        return state.copy(
            snapshot = base,
            cursor = page.cursor,
            epoch = page.epoch,
            accessRevision = page.accessRevision,
            lastSyncedAt = page.serverTime,
            outbox = CalendarCollaborationPolicy.initialize(
                CalendarTaskPolicy.initialize(
                    accessSafeOutbox.filter { it.entityId !in blocked },
                    base,
                    page.hasMore,
                ),
                base,
                page.hasMore,
            ),
            drafts = accessSafeDrafts,
            notices = if (blocked.isEmpty()) {
                // Notices are capped at the ten most recent.
                state.notices
            } else {
                (state.notices + "Access changed. Protected cached drafts and pending changes were removed.").takeLast(10)
            },
            recordVersions = versions,
            weather = cachedForecast,
            dashboardMember = cachedDashboard,
        )
    }

    fun acknowledge(
        state: CalendarReplica,
        id: String,
        result: kotlinx.serialization.json.JsonObject,
        json: Json,
    ): CalendarReplica {
        // An unknown id returns the state unchanged, so a repeated confirmation is harmless.
        val operation = state.outbox.firstOrNull { it.id == id } ?: return state
        // Event change or delete responses on event paths without a data field are applied to
        // records and exceptions first, then replayed as a plain record confirmation.
        if (
            operation.kind == "event" &&
            operation.path.contains("/events/") &&
            result["data"] == null
        ) {
            val series = checkNotNull(operation.base) { "Missing saved series base." }
            val immediate = if (result["record"] != null) {
                acknowledgeEvent(state, json.decodeFromJsonElement(EventChange.serializer(), result))
            } else {
                acknowledgeDelete(
                    state,
                    series,
                    operation.body["scope"]?.jsonPrimitive?.content ?: "series",
                    operation.body["recurrenceDate"]?.jsonPrimitive?.content.orEmpty(),
                    json.decodeFromJsonElement(RecordDeleted.serializer(), result),
                )
            }
            val refreshed = immediate.snapshot?.records?.firstOrNull { it.id == operation.entityId }
            if (refreshed != null) {
                // Re-enters acknowledge with the refreshed record as the result so the generic
                // path removes the operation and rebases its dependents.
                return acknowledge(immediate, id, json.encodeToJsonElement(refreshed).jsonObject, json)
            }
            // If the record is gone after the delete, the confirmation uses the reported record or
            // the saved series marked deleted at the returned revision.
            val reported = result["record"]?.let { json.decodeFromJsonElement<CalendarRecord>(it) }
                ?: series.copy(revision = result["revision"]!!.jsonPrimitive.long, deleted = true)
            return acknowledge(immediate, id, json.encodeToJsonElement(reported).jsonObject, json)
        }
        // Confirmations may wrap the record under "record" or be the record itself.
        val record = result["record"]?.jsonObject ?: result
        // Accepts a full record with the expected id and data, or an {id, deleted: true, revision}
        // reply built from the operation's base or optimistic copy; otherwise it throws and the
        // outbox stays as it was.
        val confirmed = when {
            record["id"]?.jsonPrimitive?.content == operation.entityId && record["data"] != null ->
                json.decodeFromJsonElement(CalendarRecord.serializer(), record)

            result["id"]?.jsonPrimitive?.content == operation.entityId &&
                result["deleted"]?.jsonPrimitive?.booleanOrNull == true &&
                (operation.base != null || operation.optimistic != null) ->
                requireNotNull(operation.base ?: operation.optimistic).copy(
                    revision = result["revision"]!!.jsonPrimitive.long,
                    deleted = true,
                )

            else -> error("Confirmation mismatch. Saved change remains queued.")
        }
        require(
            confirmed.householdId == operation.householdId &&
                confirmed.kind == operation.kind &&
                confirmed.revision > 0
        ) { "The confirmation has an invalid identity or version. The saved change remains queued." }
        val snapshot = state.snapshot?.let { current ->
            val merged = current.records.associateBy { it.id }.toMutableMap()
            // The revision test parses as (optimistic?.revision != 0L) == false, so it holds only
            // for a locally created task whose optimistic revision is 0. Its generated occurrences
            // are added without overwriting ones already cached.
            if (operation.kind == "task" && operation.base == null && operation.optimistic?.revision != 0L == false && !confirmed.deleted) {
                CalendarTaskPolicy.materialize(current.copy(records = listOf(operation.optimistic!!)))
                    .records.filter { it.kind == "taskOccurrence" }
                    .forEach { merged.putIfAbsent(it.id, it) }
            }
            // The confirmation is written only if it is at least as new as both the cached record
            // and the stored floor.
            if (maxOf(merged[confirmed.id]?.revision ?: -1L, state.recordVersions[confirmed.id] ?: -1L) <= confirmed.revision) {
                if (confirmed.deleted) merged.remove(confirmed.id) else merged[confirmed.id] = confirmed
            }
            current.copy(records = merged.values.toList())
        }
        // Operations waiting on this one are released; those on other entities just lose the
        // dependency, while those on the same entity are rebased onto the confirmed record.
        val queued = state.outbox.filter { it.id != id }.map { item ->
            if (item.dependsOn != id) return@map item
            if (item.entityId != confirmed.id) return@map item.copy(dependsOn = null)
            // Classification edits switch from expectedRevision to an expectedVersion derived by
            // the category policy.
            if (item.method == "PATCH" && item.path.endsWith("/classification")) {
                val body = kotlinx.serialization.json.JsonObject(
                    item.body.filterKeys { it != "expectedRevision" } + mapOf(
                        "expectedVersion" to kotlinx.serialization.json.JsonPrimitive(
                            CalendarCategoryPolicy.metadataVersion(confirmed, item.body),
                        ),
                    ),
                )
                return@map item.copy(
                    body = body,
                    base = confirmed,
                    optimistic = CalendarCategoryPolicy.project(confirmed, body),
                    dependsOn = null,
                    unconfirmedBase = null,
                )
            }
            // Three-way rebase: keys where the waiting edit differs from its base are reapplied
            // onto the confirmed data, and keys it removed are removed. Example: base {title A,
            // color red}, edit {title B, color red}, confirmed {title A, color blue} gives {title
            // B, color blue}.
            val patch = item.body["data"]?.jsonObject ?: item.optimistic?.data
            // Without its own base, the waiting edit is compared against the confirmed operation's
            // optimistic data.
            val baseData = item.base?.data ?: operation.optimistic?.data ?: buildJsonObject {}
            val data = confirmed.data.toMutableMap()
            patch?.let { body ->
                (baseData.keys + body.keys).filter { baseData[it] != body[it] }.forEach { key ->
                    if (body.containsKey(key)) data[key] = body[key]!! else data.remove(key)
                }
            }
            val mergedData = kotlinx.serialization.json.JsonObject(data)
            // The body then expects the confirmed revision, and its data is replaced only if it
            // sent data.
            item.copy(
                body = kotlinx.serialization.json.JsonObject(
                    item.body + ("expectedRevision" to kotlinx.serialization.json.JsonPrimitive(confirmed.revision)) +
                        if (item.body["data"] != null) mapOf("data" to mergedData) else emptyMap()
                ),
                base = confirmed,
                optimistic = item.optimistic?.copy(
                    data = mergedData,
                    revision = confirmed.revision,
                ),
                dependsOn = null,
                unconfirmedBase = null,
            )
        }
        // The floor for the confirmed id never decreases.
        return state.copy(
            snapshot = snapshot,
            outbox = queued,
            recordVersions = state.recordVersions +
                (confirmed.id to maxOf(state.recordVersions[confirmed.id] ?: 0L, confirmed.revision)),
        )
    }

    fun acknowledgeEvent(
        state: CalendarReplica,
        change: EventChange,
    ): CalendarReplica {
        val current = state.snapshot ?: return state
        val records = current.records.associateBy { it.id }.toMutableMap()
        val versions = state.recordVersions.toMutableMap()
        val accepted = hashSetOf<String>()
        (listOf(change.record) + listOfNotNull(change.spawned)).forEach { incoming ->
            val own = versions[incoming.id] ?: -1L
            // Equal revisions are accepted; older ones are ignored, along with their exceptions.
            if (own <= incoming.revision) {
                accepted += incoming.id
                versions[incoming.id] = incoming.revision
                if (incoming.deleted) records.remove(incoming.id) else records[incoming.id] = incoming
            }
        }
        // Exceptions are replaced only for series whose record was accepted.
        val exceptions = current.eventExceptions.orEmpty().filterNot { it.seriesId in accepted } +
            change.eventExceptions.filter { it.seriesId in accepted }
        return state.copy(
            snapshot = current.copy(records = records.values.toList(), eventExceptions = exceptions),
            recordVersions = versions,
        )
    }

    fun acknowledgeDelete(
        state: CalendarReplica,
        record: CalendarRecord,
        scope: String,
        key: String,
        result: RecordDeleted,
    ): CalendarReplica {
        val current = state.snapshot ?: return state
        // A delete reply older than the stored floor changes nothing.
        if ((state.recordVersions[record.id] ?: -1L) > result.revision) return state
        val records = current.records.associateBy { it.id }.toMutableMap()
        val previous = current.eventExceptions.orEmpty()
        // A full delete drops the series and all its exceptions; scope "one" records an exception
        // for that date; any other scope cuts the series at key.
        val exceptions = when {
            result.deleted -> {
                records.remove(record.id)
                previous.filterNot { it.seriesId == record.id }
            }

            scope == "one" -> {
                records[record.id] = record.copy(revision = result.revision)
                // Any existing exception for the same date is replaced by the new one at the
                // reply's revision.
                previous.filterNot {
                    it.seriesId == record.id && it.recurrenceDate == key
                } + EventException(
                    record.id,
                    key,
                    true,
                    buildJsonObject {},
                    result.revision,
                )
            }

            else -> {
                // The series keeps only the first part of the split at key, and exceptions from
                // key onward are dropped by string comparison.
                records[record.id] = record.copy(
                    data = CalendarTimeEngine.split(record.data, key, record.data).first!!,
                    revision = result.revision,
                )
                previous.filterNot { it.seriesId == record.id && it.recurrenceDate >= key }
            }
        }
        return state.copy(
            snapshot = current.copy(records = records.values.toList(), eventExceptions = exceptions),
            recordVersions = state.recordVersions + (record.id to result.revision),
        )
    }

    fun project(state: CalendarReplica): Snapshot? {
        val base = state.snapshot ?: return null
        // Only pending operations are overlaid, in outbox order, so the later of two edits to one
        // record wins; blocked or conflicted ones do not show.
        val pending = state.outbox.filter { it.status == "pending" && it.optimistic != null }
        if (pending.isEmpty()) {
            return CalendarTaskPolicy.materialize(base)
        }
        val records = base.records.associateBy { it.id }.toMutableMap()
        pending.forEach { operation ->
            operation.optimistic?.let {
                if (it.deleted) records.remove(operation.entityId) else records[operation.entityId] = it
            }
        }
        return CalendarTaskPolicy.materialize(base.copy(records = records.values.toList()))
    }

    /**
     * Entity ids with outstanding work, each listed once in first-seen order.
     */
    fun probes(state: CalendarReplica): List<String> =
        (state.outbox.map { it.entityId } + state.drafts.mapNotNull { it.recordId }).distinct()

    fun next(state: CalendarReplica, now: Long = System.currentTimeMillis(), inactive: Boolean = false): LocalOperation? =
        state.outbox.withIndex().firstOrNull { indexed ->
            val operation = indexed.value
            // Picks the earliest operation that is pending, has no parent, is due, and has no
            // earlier operation on the same entity in any status. Task occurrences waiting with
            // expectedRevision 0 are held back, and parent_required failures are skipped while
            // inactive.
            operation.status == "pending" &&
                operation.dependsOn == null &&
                operation.nextAttemptAt <= now &&
                !(inactive && operation.errorCode == "parent_required") &&
                (
                    operation.kind != "taskOccurrence" ||
                        operation.body["expectedRevision"]?.jsonPrimitive?.longOrNull != 0L
                    ) &&
                state.outbox.take(indexed.index).none { it.entityId == operation.entityId }
        }?.value

    /**
     * Also true when the task policy wants a pull for awaited occurrences, even if nothing is
     * sendable.
     */
    fun inactiveReplayReady(state: CalendarReplica, now: Long = System.currentTimeMillis()): Boolean =
        next(state, now, inactive = true) != null ||
            CalendarTaskPolicy.needsOccurrencePull(state.outbox, now)

    fun mark(
        state: CalendarReplica,
        id: String,
        code: String,
        status: String = "pending",
        now: Long = System.currentTimeMillis(),
    ): CalendarReplica {
        val outbox = state.outbox.map { operation ->
            if (operation.id != id) {
                operation
            } else {
                operation.copy(
                    status = status,
                    nextAttemptAt = if (status == "pending") {
                        // Backoff doubles per attempt from one second and is capped at sixty:
                        // attempts 0 waits 1s, 3 waits 8s, 6 or more waits 60s. The count comes
                        // from attempts, which mark itself does not change.
                        now + minOf(60_000L, 1_000L * (1L shl minOf(operation.attempts.toInt(), 6)))
                    } else {
                        // Non-pending statuses clear the retry time; next skips them anyway.
                        0L
                    },
                    errorCode = code,
                )
            }
        }
        return state.copy(outbox = outbox)
    }

    /**
     * One field the local side changed; conflict is true when the cloud also changed it from the
     * base to a different value.
     */
    data class Difference(
        val key: String,
        val mine: JsonElement,
        val cloud: JsonElement,
        val conflict: Boolean,
    )

    /**
     * Only keys that mine changed relative to base are reported, with absent values shown as
     * JsonNull. Example: base a=1, mine a=2, cloud a=3 is a conflict; cloud a=2 is not.
     */
    fun differences(
        base: kotlinx.serialization.json.JsonObject,
        mine: kotlinx.serialization.json.JsonObject,
        cloud: kotlinx.serialization.json.JsonObject,
    ): List<Difference> =
        (base.keys + mine.keys + cloud.keys).filter { base[it] != mine[it] }.map { key ->
            Difference(key, mine[key] ?: kotlinx.serialization.json.JsonNull, cloud[key] ?: kotlinx.serialization.json.JsonNull, base[key] != cloud[key] && mine[key] != cloud[key])
        }

    fun merge(
        base: kotlinx.serialization.json.JsonObject,
        mine: kotlinx.serialization.json.JsonObject,
        cloud: kotlinx.serialization.json.JsonObject,
        choices: Map<String, String>,
    ): kotlinx.serialization.json.JsonObject {
        // Starts from the cloud values and applies non-conflicting local changes, plus conflicts
        // resolved as "mine"; a key removed locally is written as JsonNull, not removed.
        val merged = cloud.toMutableMap()
        differences(base, mine, cloud).forEach { difference ->
            require(!difference.conflict || choices[difference.key] in listOf("mine", "cloud")) { "Choose a value for ${difference.key}" }
            if (!difference.conflict || choices[difference.key] == "mine") merged[difference.key] = difference.mine
        }
        return kotlinx.serialization.json.JsonObject(merged)
    }
}
