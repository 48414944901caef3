package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Fields left at null are never written, so only the changed settings are sent.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DeviceConfigurationPatch(
    @EncodeDefault(EncodeDefault.Mode.NEVER) val name: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val brightness: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val keepAwake: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val sleepEnabled: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val sleepStart: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val sleepEnd: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val locale: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val textScale: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val timeFormat: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val allowEditing: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val weekStart: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val temperatureUnit: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val distanceUnit: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val widgets: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val room: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val weekFromToday: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val weekDays: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val hideCompletedLists: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val hideRedeemedRewards: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val orientation: String? = null,
)
