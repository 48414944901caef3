// Stand-in for the calendar backend's connected calendars (the Google and Outlook providers behind its OAuth, and the servers of calendar links), its weather service and its AI helpers: no model and no weather service is behind these. event-suggestion reads a date and time out of the text with plain rules; event-transcript can't hear words, so it answers with the recording's length, or nothing for silence; the forecast (a member's and a paired display's) is worked out from the place's name and the date.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.AiEventDraft
import app.lorsaza.calendar.core.AiEventDraftBody
import app.lorsaza.calendar.core.AiEventDraftResult
import app.lorsaza.calendar.core.AiVoiceBody
import app.lorsaza.calendar.core.AiVoiceResult
import app.lorsaza.calendar.core.BuildConfig
import app.lorsaza.calendar.core.EventSeriesInfo
import app.lorsaza.calendar.core.IntegrationAuthorizeBody
import app.lorsaza.calendar.core.IntegrationCalendar
import app.lorsaza.calendar.core.IntegrationCapabilities
import app.lorsaza.calendar.core.IntegrationCommandBody
import app.lorsaza.calendar.core.IntegrationConnection
import app.lorsaza.calendar.core.IntegrationDisconnectResult
import app.lorsaza.calendar.core.IntegrationFeedBody
import app.lorsaza.calendar.core.IntegrationFeedPreview
import app.lorsaza.calendar.core.IntegrationFeedPreviewBody
import app.lorsaza.calendar.core.IntegrationFlow
import app.lorsaza.calendar.core.IntegrationList
import app.lorsaza.calendar.core.IntegrationPreviewEvent
import app.lorsaza.calendar.core.IntegrationResolveBody
import app.lorsaza.calendar.core.IntegrationResolveResult
import app.lorsaza.calendar.core.IntegrationSelectionBody
import app.lorsaza.calendar.core.CalendarCollaborationPolicy
import app.lorsaza.calendar.core.IntegrationWrite
import app.lorsaza.calendar.core.IntegrationWrites
import app.lorsaza.calendar.core.RequestIdentity
import app.lorsaza.calendar.core.WeatherCurrent
import app.lorsaza.calendar.core.WeatherDay
import app.lorsaza.calendar.core.WeatherForecast
import app.lorsaza.calendar.stubs.CalendarBackendState.IntegrationFlowEntry
import app.lorsaza.calendar.stubs.CalendarBackendState.ProviderEvent
import java.net.URI
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.math.abs
import kotlin.math.cos
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal fun CalendarBackendRoutes.connectRoutes(c: StandInCall): StandInReply? {
    c.on("GET", "households/*/integrations")?.let { (h) -> return ok(IntegrationList.serializer(), integrations(c, h)) }
    c.on("POST", "households/*/integrations/authorize")?.let { (h) -> return ok(IntegrationFlow.serializer(), authorize(c, h, body(c, IntegrationAuthorizeBody.serializer()))) }
    c.on("GET", "integrations/oauth")?.let { return approve(c.query["flow"].orEmpty()) }
    c.on("GET", "households/*/integrations/flows/*")?.let { (h, f) -> manager(c, h); return ok(IntegrationFlow.serializer(), flowView(flow(h, f))) }
    c.on("POST", "households/*/integrations/flows/*/complete")?.let { (h, f) -> return ok(IntegrationConnection.serializer(), complete(c, h, f, body(c, RequestIdentity.serializer()))) }
    c.on("POST", "households/*/integrations/feeds/preview")?.let { (h) -> manager(c, h); return ok(IntegrationFeedPreview.serializer(), preview(h, body(c, IntegrationFeedPreviewBody.serializer()).url)) }
    c.on("POST", "households/*/integrations/feeds")?.let { (h) -> return ok(IntegrationConnection.serializer(), subscribe(c, h, body(c, IntegrationFeedBody.serializer()))) }
    c.on("POST", "households/*/integrations/*/calendars")?.let { (h, id) -> return ok(IntegrationConnection.serializer(), select(c, h, id, body(c, IntegrationSelectionBody.serializer()))) }
    c.on("POST", "households/*/integrations/*/sync")?.let { (h, id) ->
        val connection = connection(c, h, id, body(c, IntegrationCommandBody.serializer()).expectedVersion)
        return ok(IntegrationConnection.serializer(), sync(connection))
    }
    c.on("GET", "households/*/integrations/*/writes")?.let { (h, id) -> return ok(IntegrationWrites.serializer(), IntegrationWrites(writes(connection(c, h, id, null)).map { it.first })) }
    c.on("POST", "households/*/integrations/*/writes/*/resolve")?.let { (h, id, w) ->
        val body = body(c, IntegrationResolveBody.serializer())
        val connection = connection(c, h, id, null)
        val (write, copy) = writes(connection).firstOrNull { it.first.id == w } ?: throw StandInError(404, "write_not_found", "This change was already resolved.")
        if (body.expectedRevision != write.revision) throw StandInError(409, "revision_conflict", "This change changed again. Review it and try again.")
        requireInput(body.choice in listOf("retry", "keep_external"), "Choose retry or keep_external.")
        // Retry writes the family's version to the provider's calendar; keep_external takes the provider's back.
        if (body.choice == "retry") {
            val (calendar, old) = copy
            val mine = ProviderEvent(CalendarCollaborationPolicy.text(write.mine, "title"), time(write.mine, "start"), time(write.mine, "end"))
            s.providerCalendars.getValue(connection.provider).replaceAll { if (it.id == calendar) it.copy(events = it.events.map { e -> if (e == old) mine else e }) else it }
            s.providerCopies[write.recordId] = calendar to mine
        } else s.seedRecord(h, "event", JsonObject(write.mine + write.external!!), write.recordId)
        return ok(IntegrationResolveResult.serializer(), IntegrationResolveResult(w, "resolved"))
    }
    c.on("DELETE", "households/*/integrations/*")?.let { (h, id) -> return ok(IntegrationDisconnectResult.serializer(), disconnect(c, h, id, body(c, IntegrationCommandBody.serializer()))) }
    c.on("GET", "households/*/weather")?.let { (h) -> member(c, h); return ok(WeatherForecast.serializer(), forecast(h)) }
    c.on("GET", "display/weather")?.let { return ok(WeatherForecast.serializer(), forecast(device(c).householdId)) }
    c.on("POST", "households/*/event-suggestion")?.let { (h) -> member(c, h); return ok(AiEventDraftResult.serializer(), AiEventDraftResult(suggest(h, body(c, AiEventDraftBody.serializer())))) }
    c.on("POST", "households/*/event-transcript")?.let { (h) -> member(c, h); return ok(AiVoiceResult.serializer(), AiVoiceResult(transcribe(body(c, AiVoiceBody.serializer()).pcm))) }
    return null
}

private fun CalendarBackendRoutes.member(c: StandInCall, householdId: String): String {
    val user = user(c)
    if (s.households[householdId] == null) throw StandInError(404, "not_found", "This household does not exist.")
    return s.role(householdId, user.id) ?: throw StandInError(403, "forbidden", "You are not a member of this household.")
}

/** Connections are the owners' and admins' (the app asks for the parent grant first; the stand-in doesn't see it). */
private fun CalendarBackendRoutes.manager(c: StandInCall, householdId: String) {
    if (member(c, householdId) !in listOf("owner", "admin")) throw StandInError(403, "forbidden", "A family administrator can connect calendars.")
}

private fun CalendarBackendRoutes.integrations(c: StandInCall, householdId: String): IntegrationList {
    val role = member(c, householdId)
    val manager = role in listOf("owner", "admin")
    return IntegrationList(s.connections(householdId).map { it.copy(canManage = manager) },
        IntegrationCapabilities(google = true, outlook = true, subscriptions = true, sandbox = false), unlocked = manager)
}

// ---- OAuth connections ----

private fun CalendarBackendRoutes.authorize(c: StandInCall, householdId: String, body: IntegrationAuthorizeBody): IntegrationFlow {
    manager(c, householdId)
    requireInput(body.provider in listOf("google", "outlook"), "Unknown calendar provider.")
    requireInput(body.requestId.isNotBlank(), "A request id is required.")
    body.connectionId?.let { requireInput(s.connections[it]?.householdId == householdId, "Unknown connection.") }
    val flow = IntegrationFlowEntry(s.newId("flow"), householdId, body.provider, "pending", s.now().plus(s.pairingTtl),
        body.connectionId, writable = body.writable ?: (body.connectionId == null))
    s.integrationFlows[flow.id] = flow
    return flowView(flow).copy(authorizationURL = "${BuildConfig.API_BASE_URL}/integrations/oauth?flow=${flow.id}", surface = body.surface)
}

/** The provider's consent page: its signed-in account allows access, and the flow is approved. */
private fun CalendarBackendRoutes.approve(flowId: String): StandInReply {
    val flow = s.integrationFlows[flowId]?.takeIf { it.status == "pending" && s.now().isBefore(it.expiresAt) }
        ?: throw StandInError(404, "flow_not_found", "This authorization has expired. Start again in the app.")
    if (s.providerCalendars[flow.provider].isNullOrEmpty()) throw StandInError(403, "access_denied", "No ${flow.provider} account is signed in.")
    s.integrationFlows[flowId] = flow.copy(status = "approved")
    return StandInReply(200, "{\"approved\":true}")
}

private fun CalendarBackendRoutes.flow(householdId: String, flowId: String): IntegrationFlowEntry =
    s.integrationFlows[flowId]?.takeIf { it.householdId == householdId } ?: throw StandInError(404, "flow_not_found", "This authorization no longer exists.")

private fun CalendarBackendRoutes.flowView(flow: IntegrationFlowEntry): IntegrationFlow {
    val status = if (flow.status in listOf("pending", "approved") && !s.now().isBefore(flow.expiresAt)) "expired" else flow.status
    return IntegrationFlow(flow.id, flow.provider, status, flow.expiresAt.toString(), connectionId = flow.connectionId)
}

/** An approved flow becomes a connection (or renews the one it names); repeating the request id gets the same answer. */
private fun CalendarBackendRoutes.complete(c: StandInCall, householdId: String, flowId: String, body: RequestIdentity): IntegrationConnection {
    manager(c, householdId)
    val flow = flow(householdId, flowId)
    if (flow.status == "completed" && flow.completeRequestId == body.requestId) return s.connections.getValue(flow.connectionId!!)
    if (flowView(flow).status != "approved") throw StandInError(409, "flow_not_approved", "Allow access in the browser first.")
    val calendars = s.providerCalendars[flow.provider].orEmpty().map {
        IntegrationCalendar(it.id, it.name, s.household(householdId).timeZone, it.canWrite, readOnly = !(flow.writable && it.canWrite),
            selected = false, available = true, visibility = "household")
    }
    val old = flow.connectionId?.let { s.connections[it] }
    val connection = old?.copy(status = "active", readOnly = !flow.writable, version = old.version + 1, errorCode = null, errorMessage = null,
        calendars = calendars.map { calendar -> calendar.copy(selected = old.calendars.any { it.id == calendar.id && it.selected }) })
        ?: IntegrationConnection(s.newId("connection"), householdId, flow.provider, if (flow.provider == "google") "Google" else "Outlook",
            "active", readOnly = !flow.writable, version = 1, nextSyncAt = s.now().plus(Duration.ofMinutes(15)).toString(),
            calendars = calendars, canManage = true)
    s.connections[connection.id] = connection
    s.integrationFlows[flowId] = flow.copy(status = "completed", connectionId = connection.id, completeRequestId = body.requestId)
    return connection
}

private fun CalendarBackendRoutes.connection(c: StandInCall, householdId: String, id: String, expectedVersion: Long?): IntegrationConnection {
    manager(c, householdId)
    val connection = s.connections[id]?.takeIf { it.householdId == householdId } ?: throw StandInError(404, "connection_not_found", "This connection was removed.")
    if (expectedVersion != null && expectedVersion != connection.version) throw StandInError(409, "version_conflict", "This connection changed. Review it and try again.")
    return connection
}

private fun CalendarBackendRoutes.select(c: StandInCall, householdId: String, id: String, body: IntegrationSelectionBody): IntegrationConnection {
    val connection = connection(c, householdId, id, body.expectedVersion)
    requireInput(body.selectedIds.all { selected -> connection.calendars.any { it.id == selected } }, "Choose calendars of this connection.")
    requireInput(body.visibility == null || body.visibility in listOf("household", "adults"), "Choose who sees these calendars.")
    val writable = body.writableIds.orEmpty()
    val updated = connection.copy(version = connection.version + 1, calendars = connection.calendars.map {
        it.copy(selected = it.id in body.selectedIds, visibility = body.visibility ?: it.visibility,
            readOnly = connection.readOnly || !it.canWrite || it.id !in writable)
    })
    s.connections[id] = updated
    return updated
}

/** A sync replaces the connection's events with those of its selected calendars (a link's with its feed's). */
private fun CalendarBackendRoutes.sync(connection: IntegrationConnection): IntegrationConnection {
    val zone = s.household(connection.householdId).timeZone
    // An event with a write waiting keeps the family's version until the write is resolved.
    val waiting = writes(connection).map { it.first.recordId }
    val copies = s.providerCalendars[connection.provider].orEmpty().filter { calendar -> connection.calendars.any { it.id == calendar.id && it.selected } }
        .flatMap { calendar -> calendar.events.map { calendar.id to it } }.filter { copy -> waiting.none { s.providerCopies[it] == copy } }
    val events = if (connection.provider == "ics") parseFeed(s.feeds[s.feedLinks[connection.id]] ?: "", zone)
    else copies.map { (_, it) -> FeedEvent(it.title, it.start.toString(), it.end.toString(), allDay = false) }
    removeEvents(connection.id, waiting)
    events.forEachIndexed { index, event ->
        s.seedRecord(connection.householdId, "event", buildJsonObject {
            put("title", event.title); put("start", event.start); put("end", event.end); put("timeZone", zone); put("allDay", event.allDay)
            putJsonArray("memberIds") { }
            putJsonObject("repeat") { put("frequency", "none"); put("interval", 1) }
            putJsonArray("excludedDates") { }
            put("sourceId", connection.id)
        }).also { record ->
            if (connection.provider != "ics") s.providerCopies[record.id] = copies[index]
            // An event of a calendar kept read-only (a link's too) may only be classified, as another calendar's event.
            val calendar = if (connection.provider == "ics") connection.calendars.first() else connection.calendars.first { it.id == copies[index].first }
            if (calendar.readOnly) s.stored(record.copy(eventInfo = EventSeriesInfo(calendar.id, "", editable = false)))
        }
    }
    val now = s.now()
    val updated = connection.copy(version = connection.version + 1, lastSyncedAt = now.toString(), lastAttemptAt = now.toString(),
        nextSyncAt = now.plus(Duration.ofMinutes(15)).toString(), windowFrom = window().first.toString(), windowThrough = window().second.toString(),
        calendars = connection.calendars.map { if (it.selected) it.copy(lastSyncedAt = now.toString()) else it })
    s.connections[updated.id] = updated
    return updated
}

/**
 * The two-way writes taken: each event of a writable calendar of a write-access connection that the family changed
 * after the provider's copy of it was read, a conflict until the provider or the family takes the other's version.
 */
private fun CalendarBackendRoutes.writes(connection: IntegrationConnection): List<Pair<IntegrationWrite, Pair<String, ProviderEvent>>> =
    if (connection.readOnly) emptyList() else s.records.values.filter { !it.deleted && it.sourceId == connection.id }.mapNotNull { record ->
        val copy = s.providerCopies[record.id]?.takeIf { (calendar) -> connection.calendars.any { it.id == calendar && it.selected && !it.readOnly } } ?: return@mapNotNull null
        val external = buildJsonObject { put("title", copy.second.title); put("start", copy.second.start.toString()); put("end", copy.second.end.toString()) }
        if (external.all { (key, value) -> record.data[key] == value }) return@mapNotNull null
        IntegrationWrite(record.id, record.id, record.revision, "conflict", mine = record.data, external = external, deleted = false, scope = "series") to copy
    }

private fun time(data: JsonObject, key: String) = LocalDateTime.parse(CalendarCollaborationPolicy.text(data, key).take(16))

private fun CalendarBackendRoutes.removeEvents(connectionId: String, keep: List<String> = emptyList()) {
    s.records.values.filter { !it.deleted && it.sourceId == connectionId && it.id !in keep }.forEach { s.deleteRecord(it.id) }
}

private fun CalendarBackendRoutes.disconnect(c: StandInCall, householdId: String, id: String, body: IntegrationCommandBody): IntegrationDisconnectResult {
    connection(c, householdId, id, body.expectedVersion)
    removeEvents(id)
    s.connections.remove(id)
    s.feedLinks.remove(id)
    return IntegrationDisconnectResult(disconnected = true)
}

// ---- calendar links (ICS) ----

private class FeedEvent(val title: String, val start: String, val end: String, val allDay: Boolean)

/** What a sync copies: today through 180 days on. */
private fun CalendarBackendRoutes.window(): Pair<LocalDate, LocalDate> = LocalDate.now().let { it to it.plusDays(180) }

/** The link's calendar as its server serves it; only https and webcal links to a known server are read. */
private fun CalendarBackendRoutes.feed(householdId: String, url: String): List<FeedEvent> {
    val link = runCatching { URI(url.trim()) }.getOrNull()
    if (link?.scheme !in listOf("https", "webcal") || link?.host.isNullOrBlank()) throw StandInError(400, "invalid_feed_url", "Use a public HTTPS or webcal link.")
    val text = s.feeds[url.trim()] ?: s.feeds[url.trim().replaceFirst("webcal://", "https://")]
        ?: throw StandInError(422, "feed_unreachable", "This calendar link could not be read.")
    if (!text.contains("BEGIN:VCALENDAR")) throw StandInError(422, "feed_invalid", "This link is not a calendar.")
    return parseFeed(text, s.household(householdId).timeZone)
}

/** VEVENTs with SUMMARY, DTSTART and DTEND (a DATE value is all-day; UTC times are read as UTC), inside the window. */
private fun CalendarBackendRoutes.parseFeed(ics: String, zone: String): List<FeedEvent> {
    val (from, through) = window()
    // iCalendar folds a long line as a line break followed by a space or a horizontal tab. Only
    // the space form is joined here, so a line folded with a tab stays split, and its tail is read
    // as a separate line.
    val lines = ics.replace("\r\n ", "").replace("\n ", "").lines()
    val events = mutableListOf<FeedEvent>()
    var fields: MutableMap<String, String>? = null
    for (line in lines) {
        when {
            // Component and property names match only in upper case, although iCalendar treats
            // them as case-insensitive. A lowercase begin:vevent, dtstart or summary is therefore
            // not recognized.
            line.trim() == "BEGIN:VEVENT" -> fields = mutableMapOf()
            line.trim() == "END:VEVENT" -> fields?.let { event ->
                val start = event["DTSTART"] ?: return@let
                val allDay = start.length == 8
                fun value(raw: String): String = if (raw.length == 8) LocalDate.parse(raw, DateTimeFormatter.BASIC_ISO_DATE).toString()
                else LocalDateTime.parse(raw.removeSuffix("Z"), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).let { local ->
                    if (raw.endsWith("Z")) local.atZone(ZoneId.of("UTC")).withZoneSameInstant(ZoneId.of(zone)).toLocalDateTime() else local
                }.toString()
                val begin = value(start)
                // A DURATION property is not read. A timed event without DTEND lasts one hour
                // here, whereas iCalendar ends a DATE-TIME start with no DTEND or DURATION at the
                // same moment it begins. A DATE start ends one day later, as it does in iCalendar.
                val end = event["DTEND"]?.let(::value) ?: if (allDay) LocalDate.parse(begin).plusDays(1).toString() else LocalDateTime.parse(begin).plusHours(1).toString()
                val day = LocalDate.parse(begin.take(10))
                // RRULE, RDATE and EXDATE are not read, so a repeating event gives only its
                // DTSTART occurrence, and only when that day falls inside the window. iCalendar
                // would expand the event into every occurrence.
                if (!day.isBefore(from) && !day.isAfter(through)) events += FeedEvent(event["SUMMARY"] ?: "Event", begin, end, allDay)
            }.also { fields = null }
            // Property parameters are dropped here. A DTSTART or DTEND with a TZID parameter is
            // therefore read as a time in the household's zone, where iCalendar places it in the
            // named zone. TEXT values keep their backslash escapes, which iCalendar would
            // unescape. Lines of a component nested inside the event, such as a VALARM, go into
            // the same map and can replace the event's own SUMMARY or other properties.
            fields != null && ':' in line -> fields!![line.substringBefore(':').substringBefore(';')] = line.substringAfter(':').trim()
        }
    }
    return events.sortedBy { it.start }
}

private fun CalendarBackendRoutes.preview(householdId: String, url: String): IntegrationFeedPreview {
    val events = feed(householdId, url)
    val (from, through) = window()
    return IntegrationFeedPreview(events.size.toLong(), events.take(10).map { IntegrationPreviewEvent(it.title, it.start, it.allDay) },
        from.toString(), through.toString(), readOnly = true)
}

/** A link becomes a read-only connection and is synced at once; repeating the request id gets the same connection. */
private fun CalendarBackendRoutes.subscribe(c: StandInCall, householdId: String, body: IntegrationFeedBody): IntegrationConnection {
    manager(c, householdId)
    s.feedRequests[body.requestId]?.let { id -> s.connections[id]?.let { return it } }
    requireInput(body.name.isNotBlank() && body.name.length <= 80, "Name the calendar.")
    feed(householdId, body.url)
    val calendar = IntegrationCalendar(s.newId("cal"), body.name.trim(), s.household(householdId).timeZone, canWrite = false, readOnly = true,
        selected = true, available = true, visibility = "household")
    val connection = IntegrationConnection(s.newId("connection"), householdId, "ics", body.name.trim(), "active", readOnly = true, version = 1,
        nextSyncAt = s.now().toString(), calendars = listOf(calendar), canManage = true)
    s.connections[connection.id] = connection
    s.feedLinks[connection.id] = body.url.trim()
    s.feedRequests[body.requestId] = connection.id
    return sync(connection)
}

// ---- weather ----

/** Worked out from the place's name and the date: the same place on the same day gets the same forecast. */
private fun CalendarBackendRoutes.forecast(householdId: String): WeatherForecast {
    val place = s.weatherPlaces[householdId]
        ?: return WeatherForecast("unavailable", days = emptyList(), errorCode = "no_place", attributionURL = "https://open-meteo.com/")
    val seed = abs("${place.name},${place.country}".lowercase().hashCode() % 20)
    val today = LocalDate.now(ZoneId.of(s.household(householdId).timeZone))
    fun mean(day: LocalDate) = seed - 2 + 10 * cos(2 * Math.PI * (day.dayOfYear - 200) / 365.0)
    val codes = listOf(0L, 2L, 3L, 61L, 71L, 95L)
    val days = (0L until 7L).map { offset ->
        val day = today.plusDays(offset)
        WeatherDay(day.toString(), mean(day) - 4, mean(day) + 4, ((seed + offset) % 5).toDouble(), codes[((seed + offset) % codes.size).toInt()])
    }
    val now = s.now()
    return WeatherForecast("ready", place, WeatherCurrent(now.toString(), mean(today), mean(today) - 2, 5.0 + seed, days[0].weatherCode, isDay = true),
        days, now.toString(), now.plus(Duration.ofHours(1)).toString(), errorCode = "", attributionURL = "https://open-meteo.com/")
}

// ---- AI helpers ----

/**
 * One event out of the text: a date ("2027-01-14", "today", "tomorrow" or a weekday), a time
 * ("5pm", "17:30") with an optional end ("until 18:00"); the rest is the title. Without a date
 * there is no draft; without a time the event is all-day. A screenshot alone gives no draft.
 */
private fun CalendarBackendRoutes.suggest(householdId: String, body: AiEventDraftBody): AiEventDraft? {
    body.image?.let { requireInput(runCatching { Base64.getDecoder().decode(it.data) }.isSuccess, "Choose a readable JPEG, PNG or WebP screenshot up to 2 MB.") }
    val zone = s.household(householdId).timeZone
    val today = LocalDate.now(ZoneId.of(zone))
    var text = " ${body.text.trim()} "
    fun take(pattern: String): MatchResult? = Regex(pattern, RegexOption.IGNORE_CASE).find(text)?.also { text = text.replaceRange(it.range, " ") }
    val date = take("\\s(on\\s+)?(\\d{4}-\\d{2}-\\d{2})\\s")?.let { LocalDate.parse(it.groupValues[2]) }
        ?: take("\\s(today|tomorrow)\\s")?.let { if (it.groupValues[1].lowercase() == "today") today else today.plusDays(1) }
        ?: take("\\s(on\\s+)?(monday|tuesday|wednesday|thursday|friday|saturday|sunday)\\s")?.let { match ->
            val weekday = DayOfWeek.valueOf(match.groupValues[2].uppercase())
            (1L..7L).map { today.plusDays(it) }.first { it.dayOfWeek == weekday }
        } ?: return null
    fun time(match: MatchResult, hour: Int, minute: Int): LocalTime {
        val half = match.groupValues.last().lowercase()
        return LocalTime.of(if (half == "pm" && hour < 12) hour + 12 else if (half == "am" && hour == 12) 0 else hour, minute)
    }
    val clock = "(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?"
    val end = take("\\s(until|to|-)\\s*$clock\\s")?.let { time(it, it.groupValues[2].toInt(), it.groupValues[3].ifEmpty { "0" }.toInt()) }
    val start = take("\\s(at\\s+)?$clock\\s")?.takeIf { it.groupValues[4].isNotEmpty() || it.groupValues[3].isNotEmpty() }
        ?.let { time(it, it.groupValues[2].toInt(), it.groupValues[3].ifEmpty { "0" }.toInt()) }
    val title = text.trim().replace(Regex("\\s+"), " ").ifEmpty { "Event" }
    if (start == null) return AiEventDraft(title, date.toString(), date.plusDays(1).toString(), allDay = true, timeZone = zone, assumedDuration = false)
    val from = date.atTime(start)
    val through = end?.let { date.atTime(it) }?.takeIf { it.isAfter(from) } ?: from.plusHours(1)
    return AiEventDraft(title, from.toString(), through.toString(), allDay = false, timeZone = zone, assumedDuration = end == null)
}

/** 16 kHz 16-bit mono PCM of half a second to 30 seconds; silence has no transcript. */
private fun CalendarBackendRoutes.transcribe(pcm: String): String {
    val bytes = runCatching { Base64.getDecoder().decode(pcm) }.getOrNull()
    if (bytes == null || bytes.size < 16_000 || bytes.size > 960_000) throw StandInError(400, "ai_voice_invalid", "Record between half a second and 30 seconds of audio.")
    val loud = (0 until bytes.size / 2).any { abs((bytes[2 * it].toInt() and 0xff) or (bytes[2 * it + 1].toInt() shl 8)) > 500 }
    return if (loud) "Voice note of ${"%.1f".format(java.util.Locale.ROOT, bytes.size / 32_000.0)} seconds" else ""
}
