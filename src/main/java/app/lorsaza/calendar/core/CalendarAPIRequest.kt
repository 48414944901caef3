/*
 * Describes one backend call by operation name, path, HTTP method, access level and expected
 * status, with a JSON body that defaults to null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.JsonElement

data class CalendarAPIRequest(
    val operation: String,
    val path: String,
    val method: String,
    val access: CalendarAccess,
    val expectedStatus: Int,
    val body: JsonElement? = null,
)
