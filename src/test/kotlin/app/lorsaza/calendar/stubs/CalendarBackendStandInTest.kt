package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.BuildConfig
import app.lorsaza.calendar.core.CalendarAPIError
import app.lorsaza.calendar.core.CalendarAPIRequest
import app.lorsaza.calendar.core.CalendarAccess
import app.lorsaza.calendar.core.CalendarClient
import app.lorsaza.calendar.core.CalendarSyncEngine
import app.lorsaza.calendar.core.CalendarTransport
import app.lorsaza.calendar.core.ClaimPairingBody
import app.lorsaza.calendar.core.DeviceHeartbeat
import app.lorsaza.calendar.core.EmailBody
import app.lorsaza.calendar.core.HouseholdInput
import app.lorsaza.calendar.core.PairingConfirm
import app.lorsaza.calendar.core.PairingStart
import app.lorsaza.calendar.core.PairingVerifier
import app.lorsaza.calendar.core.RefreshBody
import app.lorsaza.calendar.core.SyncRequest
import app.lorsaza.calendar.core.VerifyBody
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The backend stand-in answers CalendarClient under the real base URL, from inside Robolectric. */
@RunWith(RobolectricTestRunner::class)
class CalendarBackendStandInTest {
    private val backend = CalendarBackendStandIn().start()
    private val phone = TestTransport()
    private val display = TestTransport()

    @After fun stop() = backend.close()

    @Test
    fun displayPairsWithAClaimingPhoneThenSyncs() = runBlocking<Unit> {
        val account = backend.state.seedHousehold(householdName = "Rivera")
        backend.state.seedEvent(account.householdId, "Swim", LocalDateTime.parse("2026-05-04T17:00"), LocalDateTime.parse("2026-05-04T18:00"))
        phone.userToken = account.accessToken
        val screen = CalendarClient(display)

        val started = screen.beginPairing(PairingStart("p-1", "12345678", "verifier-1"))
        assertFalse(screen.pairingStatus(started.id, PairingVerifier("verifier-1")).claimed)
        CalendarClient(phone).claimPairing(account.householdId, ClaimPairingBody("12345678", "Kitchen", "r-1"))
        val status = screen.pairingStatus(started.id, PairingVerifier("verifier-1"))
        assertEquals(listOf(true, "Rivera", "Kitchen"), listOf(status.claimed, status.householdName, status.name))
        val credential = screen.confirmPairing(started.id, PairingConfirm("verifier-1", "display-token-1"))
        display.deviceToken = credential.token

        val first = screen.displaySync(SyncRequest(), includeState = true)
        assertEquals(listOf("Swim"), first.snapshot!!.records.map { it.data["title"]!!.jsonPrimitive.content })
        assertEquals("Kitchen", first.displayState!!.configuration.name)
        var replica = CalendarSyncEngine.apply(CalendarSyncEngine.empty(account.householdId), first)
        backend.state.seedEvent(account.householdId, "Piano", LocalDateTime.parse("2026-05-05T16:00"), LocalDateTime.parse("2026-05-05T17:00"))
        val next = screen.displaySync(SyncRequest(cursor = replica.cursor))
        assertEquals(listOf("Piano"), next.delta!!.records.map { it.data["title"]!!.jsonPrimitive.content })
        replica = CalendarSyncEngine.apply(replica, next)
        assertEquals(2, replica.snapshot!!.records.size)

        assertTrue(screen.displayHeartbeat(DeviceHeartbeat(1, 1, "", "1.0", 35, 1280, 800, next.revision, 512)).online)
        assertEquals(credential.id, screen.displayState().id)

        // An expired code is refused, and a display call without a credential is unauthorized.
        screen.beginPairing(PairingStart("p-2", "87654321", "verifier-2"))
        backend.state.expirePairing("p-2")
        assertEquals("pairing_expired", apiError { CalendarClient(phone).claimPairing(account.householdId, ClaimPairingBody("87654321", "Hall", "r-2")) }.code)
        display.deviceToken = null
        assertEquals(401, apiError { screen.displaySnapshot() }.status)
    }

    @Test
    fun phoneSignsInByCodeCreatesAHouseholdAndRefreshes() = runBlocking<Unit> {
        val client = CalendarClient(phone)
        assertEquals(15L, client.config().pollIntervalSeconds)
        val code = client.sendCode(EmailBody("ana@example.com")).localCode!!
        assertEquals(backend.state.otpCode("ana@example.com"), code)
        assertEquals("invalid_code", apiError { client.verifyCode(VerifyBody("ana@example.com", "000000x")) }.code)
        val session = client.verifyCode(VerifyBody("ana@example.com", code))
        phone.userToken = session.accessToken
        val household = client.createHousehold(HouseholdInput("Ana's", "Europe/Madrid"))
        assertEquals(listOf(household.id to "owner"), client.me().households.map { it.id to it.role })

        backend.state.expireAccessToken(session.accessToken)
        assertEquals("unauthorized", apiError { client.me() }.code)
        phone.userToken = client.refreshSession(RefreshBody(session.refreshToken)).accessToken
        assertEquals("ana@example.com", client.me().user.email)
    }

    private suspend fun apiError(call: suspend () -> Unit): CalendarAPIError =
        try { call(); throw AssertionError("expected a CalendarAPIError") } catch (error: CalendarAPIError) { error }

    /** A test-only transport: the request's path under the base URL, with the bearer its access level needs. */
    private class TestTransport(var userToken: String? = null, var deviceToken: String? = null) : CalendarTransport {
        private val http = OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build()

        override suspend fun send(request: CalendarAPIRequest): JsonElement = withContext(Dispatchers.IO) {
            val token = when (request.access) { CalendarAccess.USER -> userToken; CalendarAccess.DISPLAY -> deviceToken; CalendarAccess.PUBLIC -> null }
            val body = if (request.method == "GET") null else (request.body ?: JsonObject(emptyMap())).toString().toRequestBody("application/json".toMediaType())
            val call = Request.Builder().url("${BuildConfig.API_BASE_URL}/${request.path}").method(request.method, body)
                .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
            http.newCall(call).execute().use { response ->
                val json = Json.parseToJsonElement(response.body!!.string())
                if (response.code != request.expectedStatus) {
                    val error = json.jsonObject["error"]!!.jsonObject
                    throw CalendarAPIError(response.code, error["code"]!!.jsonPrimitive.content, error["message"]!!.jsonPrimitive.content)
                }
                json
            }
        }
    }
}
