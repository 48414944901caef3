/*
 * Serializable value holding just a request id, for kotlinx.serialization encoding and decoding.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class RequestIdentity(val requestId: String)
