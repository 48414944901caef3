/*
 * Serializable album payload holding a title, a list of asset ids and an optional cover asset id
 * that defaults to null.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaAlbumInput(
    val title: String,
    val assetIds: List<String>,
    val coverAssetId: String? = null
)
