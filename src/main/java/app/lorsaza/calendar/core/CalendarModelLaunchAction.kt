/*
 * Runs a queued action under a shared mutex, but only if the generation, user, selected family and
 * session token still match the values captured when it was queued. Errors become a notice on the
 * shared state. A 401 signs out the session or the paired device and wipes cached and stored data.
 * Foreground actions also keep the busy counter and the isBusy flag in step.
 */
package app.lorsaza.calendar.core

import android.content.Context
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun CalendarModel.runLaunchAction(
    serialization: Mutex,
    foreground: Boolean,
    actionEpoch: Long,
    expectedUser: String,
    expectedFamily: String,
    expectedSession: String,
    work: suspend () -> Unit,
) {
    try {
        // The check runs inside the lock because an earlier action, while this one waits, may bump
        // the generation or replace the session.
        serialization.withLock {
            // Drop the action when the account, family or session moved on since it was queued.
            if (actionEpoch != generation || expectedUser != session?.user?.id || expectedFamily != selected || expectedSession != session?.refreshToken) {
                if (foreground) mutable.value = mutable.value.copy(error = "Your account or family changed. Retry this action.")
                return@withLock
            }
            try {
                work()
            } catch (changed: CalendarModel.ScopeChanged) {
                // The scope moved on while the work ran; nothing to report.
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of falling into the
                // generic Exception branch below.
                throw error
            } catch (error: CalendarAPIError) {
                // A changed epoch means the scope was already reset, so the error is not shown.
                if (actionEpoch != generation) return@withLock
                mutable.value = mutable.value.copy(error = error.message)
                if (error.status == 401) {
                    generation += 1
                    replica = null
                    latestReplica = null
                    watchForeground(false)
                    clearPhoneViews()
                    clearParent()
                    dismissICS()
                    // With no device token only the session is signed out. Otherwise the pairing,
                    // display state and display preferences are wiped too, bumping the generation
                    // a second time.
                    if (deviceToken == null) {
                        session = null
                        vault.put("session", null)
                    } else {
                        generation += 1
                        replica = null
                        latestReplica = null
                        application.getSharedPreferences("calendar-display-view", Context.MODE_PRIVATE).edit().clear().commit()
                        deviceToken = null
                        deviceCredential = null
                        displayState = null
                        appliedSettingsVersion = 0
                        pendingPair = null
                        vault.put("device-v2", null)
                        vault.put("display-state", null)
                        vault.put("pairing", null)
                        vault.put("display-occurrences", null)
                    }
                    CalendarReminders.clear(application)
                    dao.clearSnapshots()
                    dao.clearOutbox()
                    selected = null
                    mutable.value = mutable.value.copy(
                        user = null,
                        households = emptyList(),
                        snapshot = null,
                        occurrences = emptyList(),
                        pending = 0,
                        paired = false,
                    )
                }
            } catch (error: Exception) {
                if (actionEpoch == generation) {
                    mutable.value = mutable.value.copy(
                        error = if (error is IOException) "Connection unavailable. Your saved changes remain on this device." else error.message ?: "Please try again.",
                        offline = true,
                    )
                }
            }
        }
    } finally {
        // Runs whether the action was dropped, succeeded or threw, so each foreground action
        // lowers the counter exactly once. isBusy stays true while any remain.
        if (foreground) {
            foregroundActions -= 1
            mutable.value = mutable.value.copy(busy = foregroundActions > 0)
        }
    }
}
