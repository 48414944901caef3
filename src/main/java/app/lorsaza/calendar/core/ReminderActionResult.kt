/*
 * Serializable action outcome; snoozedUntil is always encoded, so a null still appears in the
 * output instead of being dropped.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ReminderActionResult(
    val ok: Boolean,
    @EncodeDefault
    val snoozedUntil: String? = null,
)
