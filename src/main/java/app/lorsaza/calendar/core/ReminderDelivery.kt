/*
 * Carries one reminder delivery as plain strings that kotlinx.serialization can encode and decode.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any field is missing.
 */
@Serializable
data class ReminderDelivery(
    val id: String,
    val key: String,
    val seriesId: String,
    val occurrenceId: String,
    val title: String,
    val at: String,
    val start: String,
    val timeZone: String,
    val sound: String,
    val status: String
)
