/*
 * Applies the rules for household calendar tasks kept as JSON objects: it checks task definitions,
 * turns them into all-day event payloads for CalendarTimeEngine, and expands repeating tasks into
 * per-date occurrence records with deterministic ids. The project method applies user actions to
 * an occurrence as a small status machine, and the status decides which actions are allowed. The
 * remaining methods reconcile a local outbox of occurrence operations with server snapshots.
 * Operations written against occurrences the server has not yet confirmed are rebound to the
 * confirmed record, held back, or marked as conflicts. Failed actions are chained into fresh
 * retries.
 */
package app.lorsaza.calendar.core

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object CalendarTaskPolicy {
  
  /**
   * Copies an existing definition into a new task that starts on or after today. Empty repeat
   * fields are first filled from the original due date, so the rule keeps its shape when the start
   * moves. Members are filtered to those in available, and an invalid result throws from validate.
   */
  fun templateDraft(source:JsonObject,today:String,available:List<String> = strings(source,"memberIds")):JsonObject{
    // first is the original due date, and repeat is a mutable copy of the original rule, so the
    // source object is never changed.
    val first=LocalDate.parse(text(source,"due")); val originalRepeat=source["repeat"]?.jsonObject ?: buildJsonObject{}; val repeat=originalRepeat.toMutableMap(); val frequency=text(JsonObject(repeat),"frequency","none")
    // dayOfWeek.value runs from Monday as 1, so a weekly task first due on a Wednesday gets
    // weekdays [3].
    if(frequency=="weekly" && strings(JsonObject(repeat),"weekdays").isEmpty())repeat["weekdays"]=JsonArray(listOf(JsonPrimitive(first.dayOfWeek.value)))
    // An ordinalWeekday rule is left alone, so this default day of month applies only to day-based
    // monthly or yearly rules.
    if(frequency in listOf("monthly","yearly") && repeat["monthDays"]?.jsonArray.isNullOrEmpty() && repeat["ordinalWeekday"]==null)repeat["monthDays"]=JsonArray(listOf(JsonPrimitive(first.dayOfMonth)))
    if(frequency=="yearly" && repeat["months"]?.jsonArray.isNullOrEmpty())repeat["months"]=JsonArray(listOf(JsonPrimitive(first.monthValue)))
    // Search forward from today for the first date the repeat rule accepts as a start.
    var due=LocalDate.parse(today); var scans=3294; while(!CalendarTimeEngine.ruleMatchesStart(due.toString(),JsonObject(repeat)) && --scans>0)due=due.plusDays(1); require(scans>0){"Choose a new start date for this template."}
    // Keeps the same span between start and end. If the original was due on day 10 with until on
    // day 40, the new until falls 30 days after the new due date. This only runs after the bounded
    // start search succeeds, which requires scans to stay above zero.
    val originalUntil=repeat["until"]?.jsonPrimitive?.contentOrNull; if(originalUntil!=null)repeat["until"]=JsonPrimitive(due.plusDays(ChronoUnit.DAYS.between(first,LocalDate.parse(originalUntil))).toString())
    // A rotation that keeps fewer than two members falls back to together, and rotationTurns is
    // dropped unless the copy rotates. Completion flags are cleared, and every step gets a new
    // random id with done false, so no progress carries over.
    val members=strings(source,"memberIds").filter{it in available}; val requestedAssignment=text(source,"assignment"); val assignment=if(requestedAssignment=="rotate" && members.size<2)"together" else text(source,"assignment","together"); val copy=(if(assignment=="rotate")source else source-"rotationTurns")+("due" to JsonPrimitive(due.toString()))+("repeat" to JsonObject(repeat))+("memberIds" to JsonArray(members.map{JsonPrimitive(it)}))+("assignment" to JsonPrimitive(assignment))+("completed" to JsonPrimitive(false))+("awaitingApproval" to JsonPrimitive(false))+("steps" to JsonArray(steps(source).map{JsonObject(it+mapOf("id" to JsonPrimitive(java.util.UUID.randomUUID().toString()),"done" to JsonPrimitive(false)))}))
    return JsonObject(copy).also(::validate)
  }

  /**
   * Gives the fallback for a missing key or a JSON null. A value that is an object or array throws
   * from jsonPrimitive.
   */
  fun text(data: JsonObject, key: String, fallback: String = ""): String =
    data[key]?.jsonPrimitive?.contentOrNull ?: fallback

  /**
   * A missing key or a non-boolean value counts as false.
   */
  fun flag(data: JsonObject, key: String): Boolean =
    data[key]?.jsonPrimitive?.booleanOrNull == true

  /**
   * A missing key gives an empty list. Each element must be a primitive, and its content is taken
   * as a string.
   */
  fun strings(data: JsonObject, key: String): List<String> =
    data[key]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()

  fun steps(data: JsonObject): List<JsonObject> = data["steps"]?.jsonArray?.map { it.jsonObject }.orEmpty()

  // Name-based (version 5) UUID within the given namespace.
  private fun uuid(namespace: String, name: String): String {
    // The namespace must be a UUID string, or fromString throws. Occurrence and step ids therefore
    // need a series id in UUID form.
    val canonical = java.util.UUID.fromString(namespace)
    // The hashed input is the namespace's 16 big-endian bytes followed by the UTF-8 name.
    val input = ByteBuffer.allocate(16).putLong(canonical.mostSignificantBits).putLong(canonical.leastSignificantBits).array() +
      name.toByteArray(Charsets.UTF_8)
    // Only the first 16 bytes of the SHA-1 digest are kept.
    val bytes = MessageDigest.getInstance("SHA-1").digest(input).copyOf(16)
    // Replaces the high nibble of byte 6 with the version number.
    bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x50).toByte()
    // Sets the two top bits of byte 8 to 10, the standard UUID variant.
    bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
    return ByteBuffer.wrap(bytes).let { java.util.UUID(it.long, it.long) }.toString()
  }

  /**
   * The same series and date always give the same id, so rebuilding occurrences never creates
   * duplicates. LocalDate.parse rejects malformed dates.
   */
  fun occurrenceId(series: String, date: String): String = uuid(series, "occurrence:${LocalDate.parse(date)}")

  /**
   * The id depends on position and title, so reordering or renaming a step that has no stored id
   * gives it a different identity.
   */
  fun stepId(series: String, index: Int, title: String): String = uuid(series, "step:$index:$title")

  /**
   * Builds a blank non-repeating definition, and its schemaVersion 1 is what materialize looks
   * for.
   */
  fun definition(title: String, due: String): JsonObject = buildJsonObject {
    put("title", title); put("due", due); put("memberIds", JsonArray(emptyList())); put("points", 0)
    put("steps", JsonArray(emptyList())); put("completed", false); put("requiresApproval", false); put("awaitingApproval", false)
    put("repeat", buildJsonObject { put("frequency", "none"); put("interval", 1); put("weekdays", JsonArray(emptyList())) })
    put("assignment", "together"); put("overduePolicy", "carry"); put("schemaVersion", 1)
  }

  /**
   * Reads the bundled template list and turns each entry into a name paired with a ready
   * definition. It throws if the resource or its templates array is missing.
   */
  fun templates(today: String): List<Pair<String, JsonObject>> {
    val json = CalendarTaskPolicy::class.java.getResourceAsStream("/calendar-task-templates.json")?.use {
      it.bufferedReader(Charsets.UTF_8).readText()
    } ?: error("Starter task templates are unavailable.")
    return Json.parseToJsonElement(json).jsonObject["templates"]!!.jsonArray.map { element ->
      val input = element.jsonObject
      val name = text(input, "name"); val frequency = text(input, "frequency")
      val task = definition(name, today).toMutableMap()
      task["steps"] = JsonArray(strings(input, "steps").map { step -> buildJsonObject { put("title", step); put("done", false) } })
      task["repeat"] = buildJsonObject {
        put("frequency", frequency); put("interval", 1)
        // A weekly template without weekdays repeats on today's weekday. Other frequencies get an
        // empty list.
        put("weekdays", if (frequency == "weekly") input["weekdays"] ?: JsonArray(listOf(JsonPrimitive(LocalDate.parse(today).dayOfWeek.value))) else JsonArray(emptyList()))
      }
      // The due date moves forward to the first listed weekday on or after today. With today a
      // Thursday (4) and weekdays [1, 3], it lands on the next Monday. An empty list keeps today.
      val weekdays = (task["repeat"] as JsonObject)["weekdays"]!!.jsonArray.map { it.jsonPrimitive.int }
      var occurrence = LocalDate.parse(today)
      while (weekdays.isNotEmpty() && occurrence.dayOfWeek.value !in weekdays) occurrence = occurrence.plusDays(1)
      task["due"] = JsonPrimitive(occurrence.toString())
      name to JsonObject(task)
    }
  }

  /**
   * Maps a task to a one-day all-day UTC event, ending the day after the due date, for the time
   * engine to check and expand.
   */
  fun event(task: JsonObject): JsonObject {
    // ISO dates in this fixed shape sort as plain strings, so string comparison bounds the year.
    // The strict upper bound keeps the end date, one day later, within four-digit years.
    require(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$").matches(text(task, "due")) &&
      text(task, "due") >= "0001-01-01" && text(task, "due") < "9999-12-31") { "Choose a valid task due date." }
    return buildJsonObject {
      put("title", text(task, "title")); put("start", text(task, "due"))
      put("end", LocalDate.parse(text(task, "due")).plusDays(1).toString())
      put("allDay", true); put("timeZone", "UTC"); put("memberIds", task["memberIds"] ?: JsonArray(emptyList()))
      put("repeat", task["repeat"] ?: buildJsonObject { put("frequency", "none"); put("interval", 1); put("weekdays", JsonArray(emptyList())) })
    }
  }

  /**
   * Throws on the first broken rule, mostly as IllegalArgumentException from require or
   * UUID.fromString. The time engine then checks the derived event.
   */
  fun validate(task: JsonObject) {
    require(text(task, "title").trim().length in 1..160) { "Enter a title of at most 160 characters." }
    // Allows up to 40 members, with no repeats, and each member id must parse as a UUID.
    val owners = strings(task, "memberIds"); require(owners.size <= 40 && owners.distinct().size == owners.size) { "Choose each member once." }
    owners.forEach { UUID.fromString(it) }
    val points = task["points"]?.jsonPrimitive?.intOrNull ?: 0
    require(points in 0..1000) { "Choose between 0 and 1000 stars." }
    val checklist = steps(task)
    require(checklist.size <= 30 && checklist.all { text(it, "title").trim().length in 1..160 }) {
      "Enter up to 30 named steps."
    }
    // Steps may lack an id, but every id present must be a UUID and unique among the steps.
    val stepIds = checklist.mapNotNull { it["id"]?.jsonPrimitive?.contentOrNull }
    stepIds.forEach(UUID::fromString)
    require(stepIds.distinct().size == stepIds.size) { "Each step needs a different identity." }
    // A missing assignment counts as together, and a missing overduePolicy counts as carry.
    require(text(task, "assignment", "together") in listOf("together", "rotate"))
    require(text(task, "overduePolicy", "carry") in listOf("carry", "skip"))
    if (text(task, "assignment") == "rotate") {
      require(owners.size >= 2 && text(task["repeat"]!!.jsonObject, "frequency") != "none") {
        "Rotation requires a repeating task and at least two members."
      }
    }
    val turns = task["rotationTurns"]
    // rotationTurns must be a bare number, not a quoted string, from 1 to maxRotationTurns, and is
    // allowed only on rotating tasks. A value of "3" in quotes is rejected.
    if (turns != null) require(
      turns is JsonPrimitive && !turns.isString && turns.intOrNull in 1..(maxRotationTurns) && text(task, "assignment") == "rotate"
    ) { "Choose between 1 and $maxRotationTurns occurrences per rotation turn." }
    CalendarTimeEngine.validate(event(task))
  }

  /**
   * Returns each date up to through, paired with its ordinal. rotationMember treats ordinals as
   * starting at 1.
   */
  fun dates(task: JsonObject, through: String): List<Pair<String, Int>> =
    CalendarTimeEngine.recurrenceDates(event(task), through)

  /**
   * Keeps memberIds order and drops ids that have no profile or a revoked profile.
   */
  private fun activeMembers(task: JsonObject, members: List<MemberProfile>): List<String> =
    strings(task, "memberIds").filter { id ->
      members.any { it.id == id && it.revokedAt == null }
    }

  const val maxRotationTurns = 14

  /**
   * Defaults to one occurrence per turn.
   */
  fun rotationTurns(task: JsonObject): Int = task["rotationTurns"]?.jsonPrimitive?.intOrNull ?: 1

  /**
   * Each member holds a turn for several occurrences in a row, then the turn passes on. With turns
   * 2 and members [a, b, c], ordinals 1 and 2 go to a, 3 and 4 to b, 5 and 6 to c, and 7 wraps
   * back to a.
   */
  private fun rotationMember(available: List<String>, ordinal: Int, turns: Int): String =
    available[((ordinal - 1) / turns) % available.size]

  /**
   * Shows who takes the first three occurrences within 90 days of the due date. Any validation or
   * expansion failure gives an empty list instead of throwing.
   */
  fun rotationPreview(task: JsonObject, members: List<MemberProfile>): List<Pair<String, String>> {
    if (text(task, "assignment") != "rotate") return emptyList()
    val available = activeMembers(task, members)
    if (available.size < 2) return emptyList()
    return runCatching {
      validate(task)
      val last = LocalDate.parse(text(task, "due")).plusDays(89).let {
        if (it > LocalDate.of(9999, 12, 31)) LocalDate.of(9999, 12, 31) else it
      }
      dates(task, last.toString()).take(3).map { (date, ordinal) -> date to rotationMember(available, ordinal, rotationTurns(task)) }
    }.getOrDefault(emptyList())
  }

  /**
   * Builds the open occurrence record for one date at revision 0, taking the root's updatedAt. Its
   * id is derived from the series and date.
   */
  fun occurrence(root: CalendarRecord, date: String, ordinal: Int, members: List<MemberProfile>): CalendarRecord {
    val task = root.data
    val participants = activeMembers(task, members)
    // A rotating task awards one active member, and otherwise every active member is awarded. When
    // nobody is active, the list is empty.
    val award = if (text(task, "assignment") == "rotate" && participants.isNotEmpty())
      listOf(rotationMember(participants, ordinal, rotationTurns(task))) else participants
    return CalendarRecord(
      occurrenceId(root.id, date), root.householdId, "taskOccurrence", buildJsonObject {
        put("seriesId", root.id); put("scheduledDate", date); put("due", date); put("title", text(task, "title"))
        put("customized", false)
        put("sourceRevision", root.revision)
        put("ordinal", ordinal)
        put("awardedMemberIds", JsonArray(emptyList()))
        put("memberNames", buildJsonObject { award.forEach { put(it, members.firstOrNull { m -> m.id == it }?.name ?: "Former member") } })
        put("memberIds", JsonArray(award.map(::JsonPrimitive))); put("points", task["points"] ?: JsonPrimitive(0))
        put("steps", JsonArray(steps(task).mapIndexed { index, step -> buildJsonObject {
          // Steps stored without an id get a derived one, so rebuilding an occurrence keeps its
          // step ids stable.
          put("id", text(step, "id").ifEmpty { stepId(root.id, index, text(step, "title")) })
          put("title", text(step, "title")); put("done", false)
        } }))
        put("requiresApproval", flag(task, "requiresApproval")); put("status", "open")
        put("submittedAt", JsonNull); put("completedAt", JsonNull); put("actorName", JsonNull); put("note", "")
      }, 0L, false, root.updatedAt
    )
  }

  /**
   * Approve and reject are always protected, while undo is protected only when the task requires
   * approval.
   */
  fun protectedAction(record: CalendarRecord, intent: JsonObject): Boolean {
    val action = text(intent, "action")
    return action in listOf("approve", "reject") || (action == "undo" && flag(record.data, "requiresApproval"))
  }

  /**
   * Status moves from open to submitted, or to completed when no approval is needed. Undo returns
   * submitted or completed to open. Approve completes a submitted task, and reject reopens it.
   * Skip, edit, reschedule and step need the task open. Unknown actions throw.
   */
  fun project(record: CalendarRecord, intent: JsonObject, at: String = Instant.now().toString()): CalendarRecord {
    val data = record.data.toMutableMap(); val action = text(intent, "action"); val status = text(record.data, "status")
    when (action) {
      "complete" -> {
        // A task with no steps passes this check.
        checkOpen(status); require(steps(record.data).all { flag(it, "done") }) { "Complete every step before finishing this task." }
        data["status"] = JsonPrimitive(if (flag(record.data, "requiresApproval")) "submitted" else "completed")
      }
      "undo" -> { require(status in listOf("submitted", "completed")) { "This task is already open." }; data["status"] = JsonPrimitive("open") }
      "approve", "reject" -> {
        require(status == "submitted") { "This task is not waiting for review." }
        data["status"] = JsonPrimitive(if (action == "approve") "completed" else "open")
      }
      "skip" -> { checkOpen(status); data["status"] = JsonPrimitive("skipped") }
      "edit" -> {
        checkOpen(status)
        // Only keys present in the intent overwrite values, and no validation is applied here.
        listOf("title", "due", "memberIds").forEach { key -> intent[key]?.let { data[key] = it } }
        data["customized"] = JsonPrimitive(true)
      }
      "reschedule" -> { checkOpen(status); data["due"] = intent["due"] ?: error("Choose a due date."); data["customized"] = JsonPrimitive(true) }
      "step" -> {
        checkOpen(status); val id = text(intent, "stepId")
        val current = steps(record.data); require(current.any { text(it, "id") == id }) { "This step is unavailable." }
        // A missing done flag reads as false, so a step intent without it clears the step.
        data["steps"] = JsonArray(current.map { step ->
          if (text(step, "id") == id) JsonObject(step + ("done" to JsonPrimitive(flag(intent, "done")))) else step
        })
      }
      else -> error("Choose a valid task action.")
    }
    // submittedAt is only ever set here. It stays after approve or undo.
    if (data["status"] == JsonPrimitive("submitted")) data["submittedAt"] = JsonPrimitive(at)
    // completedAt is cleared whenever the new status is not completed, so undo removes it.
    data["completedAt"] = if (data["status"] == JsonPrimitive("completed")) JsonPrimitive(at) else JsonNull
    // Each action replaces the note, and an empty string is used when the intent has none.
    data["note"] = intent["note"] ?: JsonPrimitive("")
    return record.copy(data = JsonObject(data))
  }

  private fun checkOpen(status: String) { require(status == "open") { "Withdraw or undo completion before changing this task." } }

  /**
   * Expands every unconfirmed schema-1 task through 90 days past today in the household zone, or
   * through its due date if that is later. putIfAbsent keeps records already in the snapshot, so
   * changed occurrences are never overwritten.
   */
  fun materialize(snapshot: Snapshot, now: Instant = Instant.now()): Snapshot {
    val sourceTasks = snapshot.records.filter {
      it.kind == "task" && !it.deleted && it.revision == 0L && it.data["schemaVersion"] == JsonPrimitive(1)
    }
    if (sourceTasks.isEmpty()) return snapshot
    val records = snapshot.records.associateBy { it.id }.toMutableMap()
    val through = CalendarZones.local(now, snapshot.household.timeZone).toLocalDate().plusDays(90).toString()
    sourceTasks.forEach { task ->
      // A definition that fails validation is skipped.
      runCatching {
        validate(task.data)
        // maxOf compares ISO date strings, which sort in date order.
        dates(task.data, maxOf(through, text(task.data, "due")))
          .forEach { (date, ordinal) ->
            val occurrence = occurrence(task, date, ordinal, snapshot.members)
            records.putIfAbsent(occurrence.id, occurrence)
          }
      }
    }
    // Existing records keep their order, and new occurrences follow in creation order.
    return snapshot.copy(records = records.values.toList())
  }

  /**
   * True for an operation on an occurrence it expected to be brand new: revision 0 expected, and a
   * base that is absent or at revision 0.
   */
  fun awaitsOccurrence(op: LocalOperation): Boolean =
    op.kind == "taskOccurrence" && op.body["expectedRevision"]?.jsonPrimitive?.longOrNull == 0L && (op.base?.revision ?: 0L) == 0L

  /**
   * The server copy still matches the local draft only if it is open, has no actor, is not
   * customized, and agrees on the core fields. Steps are compared only by id, title and done.
   */
  private fun sameDraft(actual: CalendarRecord, original: CalendarRecord): Boolean {
    val current = actual.data; val base = original.data
    if (text(current, "status") != "open" || current["actorName"] != null && current["actorName"] != JsonNull || flag(current, "customized")) {
      return false
    }
    return listOf("seriesId", "scheduledDate", "due", "title", "memberIds", "points", "requiresApproval").all {
      current[it] == base[it]
    } && steps(current).map { JsonObject(it.filterKeys { key -> key in listOf("id", "title", "done") }) } ==
      steps(base).map { JsonObject(it.filterKeys { key -> key in listOf("id", "title", "done") }) }
  }

  /**
   * Takes the seriesId from the optimistic record first, then the unconfirmed base, then the base.
   */
  private fun parentId(op: LocalOperation): String? =
    (op.optimistic?.data?.get("seriesId") ?: op.unconfirmedBase?.data?.get("seriesId") ?: op.base?.data?.get("seriesId"))?.jsonPrimitive?.contentOrNull

  /**
   * Flags a due pending operation on an unconfirmed occurrence when no queued operation targets
   * its series, so the occurrence can only arrive from the server.
   */
  fun needsOccurrencePull(outbox: List<LocalOperation>, now: Long): Boolean =
    outbox.any { it.status == "pending" && it.errorCode != "parent_required" && it.nextAttemptAt <= now && awaitsOccurrence(it) &&
      outbox.none { earlier -> earlier.entityId == parentId(it) } }

  fun initialize(outbox: List<LocalOperation>, snapshot: Snapshot, hasMore: Boolean): List<LocalOperation> {
    val present = outbox.map { it.id }.toSet(); val records = snapshot.records.associateBy { it.id }
    return outbox.map { queued ->
      var op = queued
      if (op.status == "pending" && awaitsOccurrence(op)) {
        // The guessed base moves to unconfirmedBase, so it is not mistaken for a confirmed server
        // record.
        if (op.base != null) op = op.copy(base = null, unconfirmedBase = op.unconfirmedBase ?: op.base)
        // The dependency is kept only while the operation it names is still in the outbox.
        val parent = op.dependsOn?.takeIf { it in present }
        val current = records[op.entityId]?.takeIf { it.revision > 0 }
        val unconfirmed = op.unconfirmedBase
        // When the server record matches the draft, the operation is rebound to its real revision
        // and can be sent.
        op = if (current != null && unconfirmed != null && current.kind == "taskOccurrence" &&
          current.householdId == op.householdId && !current.deleted && sameDraft(current, unconfirmed)) {
          op.copy(
            body = JsonObject(op.body + ("expectedRevision" to JsonPrimitive(current.revision))),
            base = current, optimistic = op.optimistic?.copy(revision = current.revision), dependsOn = parent,
            unconfirmedBase = null
          )
        } else if (current != null) {
          // The server record differs from the draft the user acted on, so the operation becomes a
          // conflict instead of overwriting it.
          op.copy(dependsOn = parent, status = "conflict", errorCode = "task_changed_before_confirmation")
        } else if (hasMore || outbox.any { it.entityId == parentId(op) }) op.copy(dependsOn = parent)
        else op.copy(dependsOn = parent, status = "conflict", errorCode = "task_not_created")
      }
      op
    }
  }

  /**
   * Rebuilds every outbox operation for one occurrence under fresh ids on top of the cloud record.
   * Counts must match, because replacement ids pair with operations in outbox order.
   */
  fun retry(outbox: List<LocalOperation>, cloud: CalendarRecord, replacementIds: List<String>): List<LocalOperation> {
    val operations = outbox.filter { it.entityId == cloud.id }
    require(cloud.kind == "taskOccurrence" && !cloud.deleted && cloud.revision > 0 && operations.isNotEmpty() &&
      operations.size == replacementIds.size && replacementIds.distinct().size == replacementIds.size) {
      "Reload the current task before retrying saved actions."
    }
    val bindings = operations.mapIndexed { index, op -> op.id to replacementIds[index] }.toMap()
    // Each retried action is chained onto the projection of the one before it.
    var current = cloud; var precedingId: String? = null
    // Every retry expects the cloud revision and depends on the previous one. project throws if an
    // action no longer fits, such as completing an already completed record.
    val retried = operations.associate { operation ->
      require(operation.kind == "taskOccurrence" && operation.householdId == cloud.householdId) { "Task scope changed." }
      val replacement = bindings.getValue(operation.id)
      val optimistic = project(current, operation.body, operation.createdAt)
      operation.id to operation.copy(
        id = replacement,
        body = JsonObject(operation.body + ("requestId" to JsonPrimitive(replacement)) + ("expectedRevision" to JsonPrimitive(cloud.revision))),
        base = current,
        optimistic = optimistic,
        dependsOn = precedingId,
        status = "pending",
        nextAttemptAt = 0L,
        attempts = 0L,
        errorCode = "",
        unconfirmedBase = null
      ).also { precedingId = replacement; current = optimistic }
    }
    // Operations outside the retried set that depended on an old id now point at its replacement.
    return outbox.map { operation ->
      retried[operation.id] ?: operation.copy(dependsOn = operation.dependsOn?.let { bindings[it] ?: it })
    }
  }
}
