/*
 * Holds one device's display, sleep schedule, locale and layout settings as an immutable value
 * that kotlinx.serialization encodes and decodes, with copy() giving changed settings without
 * altering the original.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental API. Decoding fails if any of the
 * nine parameters without defaults is missing, while an absent optional key decodes to null, so
 * input with only the required keys still builds a valid instance.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DeviceConfiguration(
    val name: String,
    val brightness: Long,
    val keepAwake: Boolean,
    val sleepEnabled: Boolean,
    val sleepStart: String,
    val sleepEnd: String,
    val locale: String,
    val textScale: String,
    val timeFormat: String,
    // Optional settings are written only when set, never as explicit nulls
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val allowEditing: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val weekStart: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val temperatureUnit: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val distanceUnit: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val widgets: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val room: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val weekFromToday: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val weekDays: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val hideCompletedLists: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val hideRedeemedRewards: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val orientation: String? = null,
    // The overview's optional parts (shown unless false), and when the display last saw its weather and settings.
    @EncodeDefault(EncodeDefault.Mode.NEVER) val showStatus: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val showWeather: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val showContinue: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val showUpNext: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val weatherObservedAt: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val timezoneText: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val observedAt: String? = null,
)
