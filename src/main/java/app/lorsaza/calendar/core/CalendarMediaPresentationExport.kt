/*
 * Serializable per-device display settings for one media asset: fit mode, focal point and an
 * optional caption.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class CalendarMediaPresentationExport(
    val deviceId: String,
    val assetId: String,
    val version: Long,
    val fit: String,
    val focalX: Double,
    val focalY: Double,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val useScreenDefault: Boolean? = null,
    val captionOverride: String? = null,
)
