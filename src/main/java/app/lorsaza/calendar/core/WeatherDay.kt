/*
 * Serializable value holding one date's minimum, maximum, precipitation and weather code.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WeatherDay(
    val date: String,
    val minimumC: Double,
    val maximumC: Double,
    val precipitationMM: Double,
    val weatherCode: Long,
)
