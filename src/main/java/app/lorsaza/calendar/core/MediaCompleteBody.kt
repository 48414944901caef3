/*
 * Serializable body that carries a single request identifier string.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaCompleteBody(val requestId: String)
