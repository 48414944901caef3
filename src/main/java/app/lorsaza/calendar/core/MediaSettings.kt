/*
 * Holds media playback settings as one immutable value that kotlinx.serialization can encode and
 * decode, pairing required fields with nullable display options that decoding leaves null when
 * absent.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is experimental API. Parameters without defaults,
 * such as assetIds and cacheBytes, must be present when decoding, or kotlinx.serialization throws
 * a MissingFieldException.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MediaSettings(
    val enabled: Boolean,
    val albumId: String? = null,
    val assetIds: List<String>,
    val idleSeconds: Long,
    val photoSeconds: Long,
    val cacheBytes: Long,
    val shuffle: Boolean,
    val muted: Boolean,
    // Optional display settings are written only when set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val fit: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val background: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val showCaptions: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val volume: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val newMemoriesFirst: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val clockOverlay: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val weatherOverlay: Boolean? = null
)
