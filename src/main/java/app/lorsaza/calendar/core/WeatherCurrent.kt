package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/** Current weather observation. */
@Serializable
public data class WeatherCurrent(
    val observedAt: String,
    val temperatureC: Double,
    val apparentC: Double,
    val windKmh: Double,
    val weatherCode: Long,
    val isDay: Boolean,
)
