/*
 * Serializable weather place, shown as its name and country.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WeatherPlace(val name: String, val country: String)
