/*
 * Remembers the last heartbeat sent, with its epoch and send time, so covers can skip repeats; for
 * example, sent at 1000 and checked at 31000 gives 30000, which falls outside the window, so it
 * does not cover.
 */
package app.lorsaza.calendar.core

internal data class DisplayHeartbeatReceipt(
    val epoch: Long,
    val sentAt: Long,
    val payload: DeviceHeartbeat,
) {
    // True when this receipt, sent in the same epoch less than 30 s ago, already carries
    // the same heartbeat as [next], ignoring the free storage value.
    fun covers(
        epoch: Long,
        now: Long,
        next: DeviceHeartbeat,
        recovering: Boolean,
    ): Boolean = this.epoch == epoch &&
        !recovering &&
        (now - sentAt) in 0..<30_000L &&
        payload.copy(freeStorageMB = next.freeStorageMB) == next
}
