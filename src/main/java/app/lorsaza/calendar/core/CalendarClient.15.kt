package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/** Calendar API client: builds requests, sends them through the transport and decodes the JSON replies. */
class CalendarClient(
    private val transport: CalendarTransport,
    private val json: Json,
) {
    /** Search weather places. */
    public suspend fun weatherPlaces(
        householdId: String,
        search: String,
        locale: String,
    ): WeatherPlaces =
        json.decodeFromJsonElement<WeatherPlaces>(transport.send(CalendarRequests.weatherPlaces(householdId, search, locale)))

    /** Set the weather place. */
    public suspend fun setWeatherPlace(
        householdId: String,
        body: WeatherPlaceBody,
    ): UpdatedResult = json.decodeFromJsonElement<UpdatedResult>(transport.send(CalendarRequests.setWeatherPlace(householdId, body)))

    /** Get household weather. */
    public suspend fun weather(householdId: String): WeatherForecast =
        json.decodeFromJsonElement<WeatherForecast>(transport.send(CalendarRequests.weather(householdId)))

    /** Get display weather. */
    public suspend fun displayWeather(): WeatherForecast =
        json.decodeFromJsonElement<WeatherForecast>(transport.send(CalendarRequests.displayWeather()))

    /** Fetch the household billing state. */
    public suspend fun billingState(householdId: String): BillingState =
        json.decodeFromJsonElement<BillingState>(transport.send(CalendarRequests.billingState(householdId)))

    /** Fetch the household billing binding. */
    public suspend fun billingBinding(householdId: String): BillingBinding =
        json.decodeFromJsonElement<BillingBinding>(transport.send(CalendarRequests.billingBinding(householdId)))

    /** Restore a purchase and return the resulting billing state. */
    public suspend fun restorePurchase(
        householdId: String,
        body: PurchaseProofBody,
    ): BillingState = json.decodeFromJsonElement<BillingState>(transport.send(CalendarRequests.restorePurchase(householdId, body)))

    /** Fetch the display entitlement. */
    public suspend fun displayEntitlement(): Entitlement =
        json.decodeFromJsonElement<Entitlement>(transport.send(CalendarRequests.displayEntitlement()))

    /** List household support grants. */
    public suspend fun supportGrants(householdId: String): List<SupportGrant> =
        json.decodeFromJsonElement<List<SupportGrant>>(transport.send(CalendarRequests.supportGrants(householdId)))

    /** Grant support access. */
    public suspend fun grantSupport(
        householdId: String,
        body: SupportConsentBody,
    ): SupportGrant = json.decodeFromJsonElement<SupportGrant>(transport.send(CalendarRequests.grantSupport(householdId, body)))

    /** Revoke a support grant. */
    public suspend fun revokeSupport(
        householdId: String,
        grantId: String,
        body: RequestIdentity,
    ): RevokedResult = json.decodeFromJsonElement<RevokedResult>(transport.send(CalendarRequests.revokeSupport(householdId, grantId, body)))

    /** Fetch the support operator inbox. */
    public suspend fun supportInbox(cursor: String? = null): SupportOperatorInbox =
        json.decodeFromJsonElement<SupportOperatorInbox>(transport.send(CalendarRequests.supportInbox(cursor)))

}
