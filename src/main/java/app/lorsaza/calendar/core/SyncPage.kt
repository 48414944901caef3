/*
 * Carries one serializable household sync page with cursors, revisions, access entries, reset
 * flags and an optional snapshot, delta or display state.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * A null baseCursor is still written out, while snapshot, delta and displayState are left out
 * whenever they hold their null default.
 */
@Serializable
data class SyncPage(
    val householdId: String, val epoch: String, val accessRevision: Long, val latestRevision: Long, val serverTime: String, val access: List<EntityAccess>, @EncodeDefault val baseCursor: String? = null,
    val cursor: String, val hasMore: Boolean, val reset: Boolean, val resetReason: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val snapshot: Snapshot? = null, @EncodeDefault(EncodeDefault.Mode.NEVER) val delta: SyncDelta? = null,
    val revision: Long, @EncodeDefault(EncodeDefault.Mode.NEVER) val displayState: DisplayState? = null,
)
