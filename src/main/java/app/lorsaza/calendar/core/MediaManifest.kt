/*
 * Serializable snapshot of a device's media state: a versioned settings block, its asset records,
 * and optional library asset ids and presentations.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental in kotlinx.serialization, so this opt-in is needed for the class
 * to compile.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MediaManifest(
    val deviceId: String,
    val version: Long,
    val settings: MediaSettings,
    val assets: List<CalendarRecord>,
    // Optional lists are left out of the output while null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val libraryAssetIds: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val presentations: List<MediaAssetPresentation>? = null,
)
