package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/** Result telling whether something is locked. */
@Serializable
data class LockedResult(val locked: Boolean)
