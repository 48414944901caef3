/*
 * Serializable record of a request's expected version, status and optional place.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * EncodeDefault keeps a null place and errorCode in the encoded output.
 */
@Serializable
data class WeatherPlaceDraft(
    val requestId: String,
    val expectedVersion: Long,
    @EncodeDefault val place: WeatherPlace? = null,
    val status: String,
    @EncodeDefault val errorCode: String? = null,
)
