/*
 * Serializable listing of managed devices alongside pairings still pending.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class ManagedDevices(val devices: List<ManagedDevice>, val pending: List<PendingPairing>)
