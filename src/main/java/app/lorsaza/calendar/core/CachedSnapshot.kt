package app.lorsaza.calendar.core

/**
 * One cached snapshot: [scope] identifies it, [payload] holds its content and
 * [lastCheckedAt] is optional.
 */
data class CachedSnapshot(
    val scope: String,
    val payload: String,
    val lastCheckedAt: String? = null,
)
