// Stand-in for the calendar backend's reminder endpoints (households/{h}/reminders[/{installation}[/{delivery}]] and the same under display/): an installation registers with its preferences and the keys it plans locally; its inbox lists the household's reminders that are due and that the installation does not cover, planned from the stored events with the project's own CalendarReminderPolicy; dismiss and snooze are kept per installation.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.CalendarReminderPolicy
import app.lorsaza.calendar.core.CalendarTimeEngine
import app.lorsaza.calendar.core.ReminderActionBody
import app.lorsaza.calendar.core.ReminderActionResult
import app.lorsaza.calendar.core.ReminderDelivery
import app.lorsaza.calendar.core.ReminderEndpoint
import app.lorsaza.calendar.core.ReminderInbox
import app.lorsaza.calendar.core.ReminderRegistration
import app.lorsaza.calendar.core.ReminderRemoved
import app.lorsaza.calendar.stubs.CalendarBackendState.ReminderInstallation
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

internal fun CalendarBackendRoutes.remindRoutes(c: StandInCall): StandInReply? {
    c.on("PUT", "households/*/reminders")?.let { (h) -> return ok(ReminderEndpoint.serializer(), register(h, owner(c, h), body(c, ReminderRegistration.serializer()))) }
    c.on("GET", "households/*/reminders/*")?.let { (h, i) -> return ok(ReminderInbox.serializer(), inbox(installation(h, owner(c, h), i))) }
    c.on("DELETE", "households/*/reminders/*")?.let { (h, i) -> return ok(ReminderRemoved.serializer(), remove(installation(h, owner(c, h), i))) }
    c.on("POST", "households/*/reminders/*/*")?.let { (h, i, d) -> return ok(ReminderActionResult.serializer(), act(installation(h, owner(c, h), i), d, body(c, ReminderActionBody.serializer()))) }
    c.on("PUT", "display/reminders")?.let { val d = device(c); return ok(ReminderEndpoint.serializer(), register(d.householdId, d.id, body(c, ReminderRegistration.serializer()))) }
    c.on("GET", "display/reminders/*")?.let { (i) -> val d = device(c); return ok(ReminderInbox.serializer(), inbox(installation(d.householdId, d.id, i))) }
    c.on("DELETE", "display/reminders/*")?.let { (i) -> val d = device(c); return ok(ReminderRemoved.serializer(), remove(installation(d.householdId, d.id, i))) }
    c.on("POST", "display/reminders/*/*")?.let { (i, id) -> val d = device(c); return ok(ReminderActionResult.serializer(), act(installation(d.householdId, d.id, i), id, body(c, ReminderActionBody.serializer()))) }
    return null
}

/** The signed-in member who owns the household's installations. */
private fun CalendarBackendRoutes.owner(c: StandInCall, householdId: String): String {
    val user = user(c)
    if (s.households[householdId] == null) throw StandInError(404, "not_found", "This household does not exist.")
    s.role(householdId, user.id) ?: throw StandInError(403, "forbidden", "You are not a member of this household.")
    return user.id
}

private fun CalendarBackendRoutes.installation(householdId: String, owner: String, id: String): ReminderInstallation =
    s.reminderInstallations[householdId to id]?.takeIf { it.owner == owner } ?: throw StandInError(404, "not_found", "This installation is not registered for reminders.")

private fun CalendarBackendRoutes.register(householdId: String, owner: String, body: ReminderRegistration): ReminderEndpoint {
    requireInput(body.installationId.isNotBlank() && body.platform.isNotBlank(), "An installation id and a platform are required.")
    requireInput(CalendarReminderPolicy.valid(body.preferences), "The reminder preferences are not valid.")
    val old = s.reminderInstallations[householdId to body.installationId]
    if (old != null && old.owner != owner) throw StandInError(409, "conflict", "This installation belongs to someone else.")
    val saved = ReminderInstallation(householdId, owner, body, (old?.version ?: 0) + 1, old?.actions.orEmpty())
    s.reminderInstallations[householdId to body.installationId] = saved
    return endpoint(saved)
}

private fun endpoint(i: ReminderInstallation) = ReminderEndpoint(i.registration.installationId, i.registration.platform, i.registration.preferences,
    i.version, i.registration.localThrough, if (i.registration.credential.isEmpty()) "inbox" else "push", i.registration.locale)

private fun CalendarBackendRoutes.remove(i: ReminderInstallation): ReminderRemoved {
    s.reminderInstallations.remove(i.householdId to i.registration.installationId)
    return ReminderRemoved(true)
}

/**
 * The reminders planned from the household's events over the last day, due by now, that the installation neither plans
 * itself (its local keys, or anything before its localThrough) nor has snoozed into a later one. Each carries the status
 * the installation's last action gave it; a snooze comes back under its own key once its time has come.
 */
private fun CalendarBackendRoutes.inbox(i: ReminderInstallation): ReminderInbox {
    val now = s.now()
    val household = s.householdView(s.household(i.householdId), "viewer")
    val snapshot = s.snapshot(i.householdId, "viewer")
    val zone = ZoneId.of(household.timeZone)
    val from = now.minus(Duration.ofDays(1))
    // An event the time engine refuses plans no reminder, as on the device.
    val occurrences = snapshot.records.filter { it.kind == "event" }.flatMap { record ->
        runCatching {
            CalendarTimeEngine.expand(record, from.atZone(zone).toLocalDate().toString(), now.atZone(zone).toLocalDate().plusDays(1).toString(),
                household.timeZone, snapshot.eventExceptions.orEmpty().filter { it.seriesId == record.id })
        }.getOrDefault(emptyList())
    }
    val localThrough = i.registration.localThrough?.let(Instant::parse)
    val planned = CalendarReminderPolicy.plans(snapshot, occurrences, i.registration.preferences).map {
        ReminderDelivery(s.reminderDeliveryIds.getOrPut(it.id) { s.newId("delivery") }, it.id, it.seriesId, it.occurrenceId, it.title,
            Instant.ofEpochMilli(it.at).toString(), it.start, it.timeZone, it.sound, "pending")
    }
    val deliveries = (planned + i.actions.values.mapNotNull { it.second }).filter { d ->
        val at = Instant.parse(d.at)
        !at.isAfter(now) && at.isAfter(from) && d.key !in i.registration.localKeys && (localThrough == null || at.isAfter(localThrough))
    }
    return ReminderInbox(endpoint(i), deliveries.map { d -> i.actions[d.id]?.let { d.copy(status = it.first) } ?: d })
}

/** dismiss, snooze (1 to 60 minutes, 10 by default) or delivered, for one of the inbox's deliveries. */
private fun CalendarBackendRoutes.act(i: ReminderInstallation, deliveryId: String, body: ReminderActionBody): ReminderActionResult {
    val delivery = inbox(i).deliveries.firstOrNull { it.id == deliveryId } ?: throw StandInError(404, "not_found", "This reminder is not in the inbox.")
    requireInput(body.action in listOf("dismiss", "snooze", "delivered"), "Unknown reminder action.")
    val minutes = body.minutes ?: 10
    requireInput(body.action != "snooze" || minutes in 1..60, "Snooze for 1 to 60 minutes.")
    val until = if (body.action == "snooze") s.now().plus(Duration.ofMinutes(minutes)) else null
    // A snooze of a snooze keeps the first key, as CalendarReminders does on the device.
    val again = until?.let {
        val key = "${delivery.key.substringBefore(":snooze:")}:snooze:${it.toEpochMilli()}"
        delivery.copy(id = s.reminderDeliveryIds.getOrPut(key) { s.newId("delivery") }, key = key, at = it.toString(), status = "pending")
    }
    val status = mapOf("dismiss" to "dismissed", "snooze" to "snoozed", "delivered" to "delivered").getValue(body.action)
    s.reminderInstallations[i.householdId to i.registration.installationId] = i.copy(actions = i.actions + (deliveryId to (status to again)))
    return ReminderActionResult(true, until?.toString())
}
