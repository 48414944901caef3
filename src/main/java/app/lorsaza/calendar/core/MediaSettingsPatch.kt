package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Unset (null) fields are never written, so an encoded patch only carries the changed settings.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MediaSettingsPatch(
    @EncodeDefault(EncodeDefault.Mode.NEVER) val enabled: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val idleSeconds: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val photoSeconds: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val cacheBytes: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val shuffle: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val muted: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val fit: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val background: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val showCaptions: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val volume: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val newMemoriesFirst: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val clockOverlay: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val weatherOverlay: Boolean? = null,
)
