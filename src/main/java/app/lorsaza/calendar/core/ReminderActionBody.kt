/*
 * Serializable action request; minutes is left out of the encoded output whenever it equals its
 * null default, whatever the format's settings.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ReminderActionBody(
    val requestId: String,
    val action: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val minutes: Long? = null,
)
