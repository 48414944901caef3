/*
 * Runs the calendar screen's periodic media poll and its screensaver idle timer.
 * calendarMediaHostBlock drives pollCalendarMedia, which ticks the manager every 15 seconds with
 * the model's latest snapshot. The screensaver functions share activeDelegate and
 * idleSinceDelegate, which hold elapsedRealtime milliseconds. The reset functions restart the
 * timer and hide the screensaver, while the activity loop checks once a second whether to show it.
 */
package app.lorsaza.calendar.core

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun calendarMediaHostBlock(
    state: CalendarState,
    lifecycle: Lifecycle,
    manager: CalendarMediaManager,
    model: CalendarModel,
) {
    try {
        if (state.paired) {
            // When paired, polling runs only while the lifecycle is at least STARTED, and it
            // restarts from open() each time the lifecycle returns there.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                pollCalendarMedia(manager, model)
            }
        } else {
            pollCalendarMedia(manager, model)
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the caller's scope stops normally. This catch must come
        // before the general Exception catch, which would otherwise swallow it.
        throw cancelled
    } catch (_: Exception) {
        // Failures while polling media are ignored.
    }
}

internal suspend fun pollCalendarMedia(manager: CalendarMediaManager, model: CalendarModel) {
    while (coroutineContext.isActive) {
        try {
            // open returns at once when the manager is already open.
            manager.open()
            val current = model.state.value
            // When offline, the tick is skipped but the full delay still runs, so polling resumes
            // within 15 seconds of coming back online.
            if (!current.offline) {
                manager.tick(current.snapshot)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A failed open or tick is retried on the next cycle.
        }
        delay(15_000L)
    }
}

fun calendarMediaScreensaverSuppressedReset(
    suppressed: Boolean,
    settings: MediaSettings,
    activeDelegate: MutableState<Boolean>,
    idleSinceDelegate: MutableLongState,
) {
    if (suppressed || !settings.enabled) {
        activeDelegate.value = false
        idleSinceDelegate.longValue = SystemClock.elapsedRealtime()
    }
}

suspend fun CoroutineScope.calendarMediaScreensaverActivityLoop(
    foreground: Boolean,
    manager: CalendarMediaManager,
    idleSinceDelegate: MutableLongState,
    latestSuppressedDelegate: State<Boolean>,
    hasSnapshotDelegate: State<Boolean>,
    latestSettingsDelegate: State<MediaSettings>,
    latestPlayableDelegate: State<List<CalendarRecord>>,
    activeDelegate: MutableState<Boolean>,
) {
    if (!foreground) {
        return
    }
    // The idle timer starts fresh each time the loop begins in the foreground.
    idleSinceDelegate.longValue = SystemClock.elapsedRealtime()
    while (isActive) {
        val now = SystemClock.elapsedRealtime()
        val suppressed = latestSuppressedDelegate.value
        val playable = hasSnapshotDelegate.value &&
            latestSettingsDelegate.value.enabled &&
            latestPlayableDelegate.value.isNotEmpty()
        if (suppressed || !playable) {
            activeDelegate.value = false
            idleSinceDelegate.longValue = now
        } else if (manager.playbackActive && !activeDelegate.value) {
            // Ongoing playback keeps the idle timer reset while the screensaver is not showing.
            idleSinceDelegate.longValue = now
        } else if (now - idleSinceDelegate.longValue >= latestSettingsDelegate.value.idleSeconds * 1000) {
            activeDelegate.value = true
        }
        delay(1_000L)
    }
}

fun calendarMediaScreensaverForegroundReset(
    foreground: Boolean,
    idleSinceDelegate: MutableLongState,
    activeDelegate: MutableState<Boolean>,
) {
    if (!foreground) {
        return
    }
    idleSinceDelegate.longValue = SystemClock.elapsedRealtime()
    activeDelegate.value = false
}
