/*
 * Carries how one version of a media asset is displayed (fit mode, focal point and optional
 * overrides) as serializable data.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The OptIn is required because EncodeDefault is experimental; captionOverride, unlike
 * useScreenDefault, follows the format's encodeDefaults setting.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MediaAssetPresentation(
  val assetId: String,
  val version: Long,
  val fit: String,
  val focalX: Double,
  val focalY: Double,
  // Left out of the output when null, whatever the format's encodeDefaults says
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val useScreenDefault: Boolean? = null,
  val captionOverride: String? = null,
)
