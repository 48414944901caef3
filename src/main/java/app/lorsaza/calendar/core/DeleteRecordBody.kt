/*
 * Pairs a requestId string with a Long expectedRevision as one serializable payload.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DeleteRecordBody(val requestId: String, val expectedRevision: Long)
