/*
 * Serializable body of setting a household's weather place, at the version the caller expects.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WeatherPlaceBody(
    val requestId: String,
    val expectedVersion: Long,
    @EncodeDefault val place: WeatherPlace? = null,
)
