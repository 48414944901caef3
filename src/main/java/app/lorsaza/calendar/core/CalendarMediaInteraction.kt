/*
 * Keeps a timestamp in Compose state, starting at the current elapsed realtime, so readers
 * recompose when it changes.
 */
package app.lorsaza.calendar.core

import android.os.SystemClock
import androidx.compose.runtime.mutableLongStateOf

internal object CalendarMediaInteraction {
	private val lastTouchState = mutableLongStateOf(SystemClock.elapsedRealtime())
	var lastTouch: Long
		get() = lastTouchState.longValue
		set(value) {
			lastTouchState.longValue = value
		}
}
