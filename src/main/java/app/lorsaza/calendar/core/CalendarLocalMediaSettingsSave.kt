/*
 * Runs as a coroutine block that applies the draft as the manager's local configuration, saves it,
 * and only then adopts the draft as the baseline. Failures become an error message instead of
 * propagating, and the saving flag is cleared on every exit.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class CalendarLocalMediaSettingsSave(
    private val manager: CalendarMediaManager,
    private val draftState: MutableState<MediaSettings>,
    private val baselineState: MutableState<MediaSettings>,
    private val errorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            manager.configureLocal(draftState.value)
            manager.saveEditingSettings("local", null)
            baselineState.value = draftState.value
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops rather than reporting it as an
            // error.
            throw exception
        } catch (exception: Exception) {
            errorState.value = exception.message
        } finally {
            savingState.value = false
        }
    }
}
