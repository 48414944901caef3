/*
 * Serializable command payload pairing a string request identifier with an expected version
 * number.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class IntegrationCommandBody(val requestId: String, val expectedVersion: Long)
