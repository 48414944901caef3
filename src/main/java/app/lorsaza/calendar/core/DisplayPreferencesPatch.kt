package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Partial update of the display preferences; fields left null are never encoded.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DisplayPreferencesPatch(
    @EncodeDefault(EncodeDefault.Mode.NEVER) val brightness: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val keepAwake: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val sleepEnabled: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val sleepStart: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val sleepEnd: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val locale: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val textScale: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val timeFormat: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val room: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val weekFromToday: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val weekDays: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val hideCompletedLists: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val hideRedeemedRewards: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val name: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val weekStart: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val orientation: String? = null,
)
