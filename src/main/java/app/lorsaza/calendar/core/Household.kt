/*
 * Holds one household's identity, locale, revision counters and optional presentation, weather and
 * entitlement data as an immutable value that kotlinx.serialization encodes and decodes.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental API. Without it, weatherPlace's
 * null default is written only if the format's encodeDefaults setting allows.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Household(
    val id: String,
    val name: String,
    val timeZone: String,
    val locale: String,
    val revision: Long,
    val role: String,
    val settingsVersion: Long,
    // Only written when set; never emitted as an explicit null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val presentation: PresentationState? = null,
    val weatherPlace: WeatherPlace? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val entitlement: Entitlement? = null,
)
