/*
 * Exposes typed suspend calls for calendar integration connections and reminder endpoints. Every
 * method follows the same order: CalendarRequests builds a request from the arguments, the
 * injected CalendarTransport sends it and returns a JsonElement, and the injected Json decodes
 * that element with the result type's generated serializer. The client holds no mutable state of
 * its own, so any concurrency limits come from the transport and the Json instance it is given.
 * Reminder calls come in two families, one scoped by household id and one on display routes that
 * omit it.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json

// Each call builds a calendar request, sends it through the transport, and decodes the JSON reply
// into a typed result.
public class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json,
) {

    /** Request a sync of an integration connection. */
    public suspend fun syncIntegration(
        householdId: String,
        connectionId: String,
        body: IntegrationCommandBody,
    ): IntegrationConnection {
        // The ids and body are passed through unchecked and in the same order, so empty or
        // malformed ids reach CalendarRequests as given.
        val request = CalendarRequests.syncIntegration(householdId, connectionId, body)
        // If the reply does not fit the IntegrationConnection shape, decoding throws rather than
        // returning a partial object, so callers get that failure as an exception from this
        // suspend call.
        return json.decodeFromJsonElement(
            IntegrationConnection.serializer(),
            transport.send(request),
        )
    }

    /** Disconnect an integration connection. */
    public suspend fun disconnectIntegration(
        householdId: String,
        connectionId: String,
        body: IntegrationCommandBody,
    ): IntegrationDisconnectResult {
        // Sync and disconnect take the same IntegrationCommandBody type but use separate request
        // builders and decode to different result types.
        val request = CalendarRequests.disconnectIntegration(householdId, connectionId, body)
        return json.decodeFromJsonElement(
            IntegrationDisconnectResult.serializer(),
            transport.send(request),
        )
    }

    /** Read the writes of an integration connection. */
    public suspend fun integrationWrites(
        householdId: String,
        connectionId: String,
    ): IntegrationWrites {
        // A read that sends no body, so only the two ids shape the request.
        val request = CalendarRequests.integrationWrites(householdId, connectionId)
        return json.decodeFromJsonElement(
            IntegrationWrites.serializer(),
            transport.send(request),
        )
    }

    /** Resolve one write of an integration connection. */
    public suspend fun resolveIntegrationWrite(
        householdId: String,
        connectionId: String,
        writeId: String,
        body: IntegrationResolveBody,
    ): IntegrationResolveResult {
        // This is the only integration call with a third id: writeId picks one write within the
        // connection, and the body carries the resolution.
        val request =
            CalendarRequests.resolveIntegrationWrite(householdId, connectionId, writeId, body)
        return json.decodeFromJsonElement(
            IntegrationResolveResult.serializer(),
            transport.send(request),
        )
    }

    /** Register a reminder endpoint for this household. */
    public suspend fun registerReminderEndpoint(
        householdId: String,
        body: ReminderRegistration,
    ): ReminderEndpoint {
        // Household-scoped counterpart of displayRegisterReminderEndpoint. Both take the same
        // ReminderRegistration and decode to ReminderEndpoint.
        val request = CalendarRequests.registerReminderEndpoint(householdId, body)
        return json.decodeFromJsonElement(ReminderEndpoint.serializer(), transport.send(request))
    }

    /** Fetch the reminder inbox of an installation. */
    public suspend fun reminderInbox(
        householdId: String,
        installationId: String,
    ): ReminderInbox {
        // The installationId picks whose inbox is read inside the household.
        val request = CalendarRequests.reminderInbox(householdId, installationId)
        return json.decodeFromJsonElement(ReminderInbox.serializer(), transport.send(request))
    }

    /** Remove an installation's reminder endpoint. */
    public suspend fun removeReminderEndpoint(
        householdId: String,
        installationId: String,
    ): ReminderRemoved {
        // Decodes to ReminderRemoved, the same result type as the display variant.
        val request = CalendarRequests.removeReminderEndpoint(householdId, installationId)
        return json.decodeFromJsonElement(ReminderRemoved.serializer(), transport.send(request))
    }

    /** Act on a reminder delivery. */
    public suspend fun actOnReminder(
        householdId: String,
        installationId: String,
        deliveryId: String,
        body: ReminderActionBody,
    ): ReminderActionResult {
        // The deliveryId is scoped under both the household and the installation.
        val request = CalendarRequests.actOnReminder(householdId, installationId, deliveryId, body)
        return json.decodeFromJsonElement(ReminderActionResult.serializer(), transport.send(request))
    }

    /*
     * Reminder endpoint calls on the display routes, which take no household id.
     */

    public suspend fun displayRegisterReminderEndpoint(body: ReminderRegistration): ReminderEndpoint =
        json.decodeFromJsonElement(
            ReminderEndpoint.serializer(),
            transport.send(CalendarRequests.displayRegisterReminderEndpoint(body)),
        )

    /**
     * On this route the installation is identified by installationId alone, with no household id.
     */
    public suspend fun displayReminderInbox(installationId: String): ReminderInbox =
        json.decodeFromJsonElement(
            ReminderInbox.serializer(),
            transport.send(CalendarRequests.displayReminderInbox(installationId)),
        )

    /**
     * Mirrors removeReminderEndpoint without the household id and decodes to the same
     * ReminderRemoved type.
     */
    public suspend fun displayRemoveReminderEndpoint(installationId: String): ReminderRemoved =
        json.decodeFromJsonElement(
            ReminderRemoved.serializer(),
            transport.send(CalendarRequests.displayRemoveReminderEndpoint(installationId)),
        )

}
