/*
 * Runs as a coroutine block that drops the manager's unsaved local settings, then reloads the
 * draft from its playback settings.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CalendarLocalMediaSettingsDiscard(
    private val manager: CalendarMediaManager,
    private val draftState: MutableState<MediaSettings>,
    private val baselineState: MutableState<MediaSettings>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.discardLocalSettings()
        draftState.value = manager.playbackSettings
        // Assigned after the draft, so both hold the same reloaded value.
        baselineState.value = draftState.value
    }
}
