/*
 * Defines the serializable body that registers one installation for reminders, with its credential
 * kept as raw JSON; the two nullable fields differ in whether a null is emitted.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ReminderRegistration(
    val installationId: String,
    val platform: String,
    val credential: JsonObject,
    val preferences: ReminderPreferences,
    // Always written, even when null.
    @EncodeDefault
    val localThrough: String? = null,
    val localKeys: List<String>,
    // Written only when set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val locale: String? = null,
)
