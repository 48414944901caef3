/*
 * Runs one background sync pass for the scope it was scheduled under and returns whether the work
 * counts as done.
 */
package app.lorsaza.calendar.core

import android.util.Log
import java.util.concurrent.CancellationException
import app.lorsaza.calendar.core.CalendarModel.ScopeChanged
import kotlinx.coroutines.sync.withLock

internal suspend fun CalendarModel.runBackgroundSync(expectedScope: String?): Boolean {
    // A null or outdated scope ends the pass as done without work.
    if (expectedScope == null || expectedScope != backgroundScope()) return true
    gate.withLock {
        // The scope is checked again under the lock, since it may change while waiting.
        if (expectedScope != backgroundScope()) return true
        return try {
            if (!revokePending()) {
                Log.i("CalendarSync", "Session revocation deferred")
                return false
            }
            if (session == null) {
                Log.i("CalendarSync", "Session revocation completed")
                return true
            }
            // Revocation suspends, so the scope is rechecked before reloading.
            if (expectedScope != backgroundScope()) return true
            reload()
            val pending = replica?.outbox?.count { it.status == "pending" } ?: 0
            Log.i("CalendarSync", "Background sync completed; pending=$pending")
            // Done only when no outbox entry is pending and no inactive replay remains.
            pending == 0 && !inactiveReplayPending
        } catch (error: CancellationException) {
            throw error
        } catch (_: ScopeChanged) {
            true
        } catch (error: CalendarAPIError) {
            Log.w("CalendarSync", "Background sync deferred: ${error.status}/${error.code}")
            if (error.status == 401) signOut(false)
            // Only 401, 403 and 404 count as done; a 401 signs out first.
            error.status in listOf(401, 403, 404)
        } catch (error: Exception) {
            Log.w("CalendarSync", "Background sync deferred: ${error::class.java.simpleName}")
            false
        }
    }
}
