/*
 * Serializable holder of two required strings, a source id and a request id.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class EnableHolidayBody(val sourceId: String, val requestId: String)
