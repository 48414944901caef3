/*
 * Serializable record of seven settings kept as plain strings plus a widget string list; none has
 * a default, so decoding requires every field.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class PresentationValues(
    val locale: String,
    val weekStart: String,
    val timeFormat: String,
    val temperatureUnit: String,
    val distanceUnit: String,
    val textScale: String,
    val widgets: List<String>,
    // How the display names people ("names" or "initials") and sizes its calendar text.
    val peopleText: String = "names",
    val grammarSize: String = "standard",
)
