package app.lorsaza.calendar.core

/**
 * One chunk of a cached snapshot. [part] is the chunk's index within its
 * [scope]; [payload] holds the chunk's raw bytes.
 */
data class CachedSnapshotChunk(
    val scope: String,
    val part: Int,
    val payload: ByteArray,
)
