/*
 * Serializable record of one forecast result: status, error code, attribution link, day list, and
 * optional place, current conditions and timestamps.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes the optional fields into serialized output even when they are left null.
 */
@Serializable
data class WeatherForecast(
    val status: String,
    @EncodeDefault val place: WeatherPlace? = null,
    @EncodeDefault val current: WeatherCurrent? = null,
    val days: List<WeatherDay>,
    @EncodeDefault val fetchedAt: String? = null,
    @EncodeDefault val validUntil: String? = null,
    val errorCode: String,
    val attributionURL: String,
)
