/*
 * Sends one asset to the given targets, passing the current request id as both id arguments, then
 * refreshes manager info.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun sendToTargets(
    manager: CalendarMediaManager,
    asset: CalendarRecord,
    targets: List<String>,
    sendingRequest: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    manager.send(listOf(asset.id), targets, sendingRequest.value, sendingRequest.value)
    // Runs only after send returns, so if it throws, the old id and sending flag are kept.
    sendingRequest.value = UUID.randomUUID().toString()
    sending.value = false
    manager.info()
}
