/*
 * Wraps each calendar operation as one suspending call: it builds the request with
 * CalendarRequests, sends it once through the transport and decodes the returned JSON element into
 * the method's declared return type. The class keeps only the transport and the Json settings and
 * holds no state between calls, so calls may be made in any order.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

// Suspending calls that send calendar requests through the transport and decode the JSON
// replies into result types.
class CalendarClient(
    transport: CalendarTransport,
    json: Json = CalendarEngineJson.Default,
) {
    /**
     * All network work goes through this one send call. Whatever send throws reaches the caller
     * unchanged.
     */
    private val transport = transport
    /**
     * Sets how replies are decoded and defaults to CalendarEngineJson.Default. A reply that does
     * not fit the expected type makes decodeFromJsonElement throw a SerializationException.
     */
    private val json = json
    /**
     * The target type comes from the return type, so changing CalendarRecord here also changes how
     * the reply is decoded.
     */
    suspend fun displayCompleteTask(recordId: String, body: TaskCompletionBody): CalendarRecord =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.displayCompleteTask(recordId = recordId, body = body)))

    suspend fun displayCopyMeals(body: CopyMealsBody): CopyMealsResult =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.displayCopyMeals(body = body)))

    suspend fun displayRecipeShopping(recordId: String, body: RecipeShoppingBody): ShoppingResult =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.displayRecipeShopping(recordId = recordId, body = body)))

    suspend fun displayPreferences(body: DisplayPreferencesBody): DisplayPreferencesResult =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.displayPreferences(body = body)))

    suspend fun listIntegrations(householdId: String): IntegrationList =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.listIntegrations(householdId = householdId)))

    suspend fun startIntegrationOAuth(householdId: String, body: IntegrationAuthorizeBody): IntegrationFlow =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.startIntegrationOAuth(householdId = householdId, body = body)))

    /**
     * Fetches an existing flow by its flowId instead of starting a new one.
     */
    suspend fun integrationFlow(householdId: String, flowId: String): IntegrationFlow =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.integrationFlow(householdId = householdId, flowId = flowId)))

    /**
     * Sends a RequestIdentity body for the given flowId and decodes the reply as a connection, not
     * a flow.
     */
    suspend fun completeIntegrationOAuth(householdId: String, flowId: String, body: RequestIdentity): IntegrationConnection =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.completeIntegrationOAuth(householdId = householdId, flowId = flowId, body = body)))

    suspend fun previewCalendarFeed(householdId: String, body: IntegrationFeedPreviewBody): IntegrationFeedPreview =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.previewCalendarFeed(householdId = householdId, body = body)))

    suspend fun subscribeCalendarFeed(householdId: String, body: IntegrationFeedBody): IntegrationConnection =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.subscribeCalendarFeed(householdId = householdId, body = body)))

    /**
     * Needs both the household and the connection id; the reply is decoded as the updated
     * connection.
     */
    suspend fun selectIntegrationCalendars(householdId: String, connectionId: String, body: IntegrationSelectionBody): IntegrationConnection =
        json.decodeFromJsonElement(transport.send(request = CalendarRequests.selectIntegrationCalendars(householdId = householdId, connectionId = connectionId, body = body)))
}
