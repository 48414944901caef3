/*
 * Keeps the calendar display refreshed while the caller's coroutine runs. It calls
 * model.refreshDisplay when the default network changes, or after 15 event-free seconds once the
 * prior refresh has ended. Network callbacks only wake the loop, and the loop reads activeNetwork
 * itself.
 */
package app.lorsaza.calendar.display

import android.net.ConnectivityManager
import android.net.Network
import app.lorsaza.calendar.core.CalendarModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

suspend fun pollCalendarDisplay(model: CalendarModel, connectivity: ConnectivityManager?) = coroutineScope {
    // CONFLATED holds at most one pending wake-up, so bursts of callbacks collapse into one pass.
    val events = Channel<Unit>(Channel.CONFLATED)
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { events.trySend(Unit) }
        override fun onLost(network: Network) { events.trySend(Unit) }
    }
    val registered = connectivity != null && runCatching {
        connectivity.registerDefaultNetworkCallback(callback)
    }.isSuccess
    var observedNetwork: Network? = null
    // Starting true forces a refresh on the first pass even when no network is active.
    var timedOut = true
    var refresh: Job? = null
    try {
        while (isActive) {
            val activeResult = runCatching { connectivity?.activeNetwork }
            val active = activeResult.getOrNull()
            val activeChanged = active != observedNetwork
            // A refresh begun for the previous network is abandoned before its replacement starts.
            if (activeChanged && refresh != null) refresh.cancel()
            // After a quiet period without network events, restart a refresh that has finished
            if (activeChanged || timedOut && (refresh == null || !refresh.isActive)) {
                // False only when the manager answered and reported no active network.
                val causeKnown = connectivity == null || activeResult.isFailure || active != null
                refresh = model.refreshDisplay(causeKnown, this)
                observedNetwork = active
            }
            timedOut = withTimeoutOrNull(15_000) { events.receive() } == null
        }
    } finally {
        // Runs on cancellation too, so the callback never outlives this scope.
        if (registered) connectivity?.unregisterNetworkCallback(callback)
        events.close()
    }
}
