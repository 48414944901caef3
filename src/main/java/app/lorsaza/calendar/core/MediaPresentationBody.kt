/*
 * Defines a serializable body carrying a request id, an expected version, a fit value, a focal
 * point and two optional overrides.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is marked as an experimental API in
 * kotlinx.serialization.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MediaPresentationBody(
    val requestId: String,
    val expectedVersion: Long,
    val fit: String,
    val focalX: Double,
    val focalY: Double,
    // Left out of the encoded body while unset
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val useScreenDefault: Boolean? = null,
    val captionOverride: String? = null
)
