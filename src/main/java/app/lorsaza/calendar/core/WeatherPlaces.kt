/*
 * Serializable wrapper holding a list of WeatherPlace values.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WeatherPlaces(
    val places: List<WeatherPlace>,
)
