/*
 * Checks that a CalendarClient built on a CalendarModel's transport reaches the test backend for
 * typed calls. It also checks that an error response is thrown to the caller as a CalendarAPIError
 * that carries the HTTP status and the error code from the response.
 */
package app.lorsaza.calendar.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarClientTransportTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts its own backend and
     * closes it in stop.
     */
    private val backend = CalendarBackendStandIn().start()

    @After fun stop() = backend.close()

    @Test
    fun typedCallsTravelTheModelsRequestPathAndErrorsBecomeApiErrors() = runBlocking {
        val client = CalendarClient(CalendarModel(ApplicationProvider.getApplicationContext<Application>()).transport)
        val config = client.config()
        assertTrue(config.auth.email)
        val error = assertThrows(CalendarAPIError::class.java) {
            runBlocking { client.pairingStatus("missing", PairingVerifier("v")) }
        }
        assertEquals(404, error.status)
        assertEquals("pairing_not_found", error.code)
    }
}
