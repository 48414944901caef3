/*
 * Sends a CalendarAPIRequest, suspending until a JSON response is returned.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.JsonElement

interface CalendarTransport {
    suspend fun send(request: CalendarAPIRequest): JsonElement
}
