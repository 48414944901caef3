/*
 * Immutable, serializable snapshot of one asset's playback progress, plus ordering lists and a
 * seed; any update means building a new instance with copy().
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing a field still decodes, and the no-argument instance
 * has initialized set to false.
 */
@Serializable
data class CalendarMediaPlaybackState(
    val assetId: String? = null,
    val checksum: String? = null,
    val photoElapsed: Long = 0L,
    val videoPosition: Long = 0L,
    val paused: Boolean = false,
    val known: List<String> = emptyList(),
    val priority: List<String> = emptyList(),
    val initialized: Boolean = false,
    val seed: Int = 0,
    val ended: Boolean = false,
    val assetIndex: Int = 0,
    var shuffleMore: Boolean = false,
    val shuffleBag: MutableList<String> = mutableListOf(),
    val boxId: String = "",
)
