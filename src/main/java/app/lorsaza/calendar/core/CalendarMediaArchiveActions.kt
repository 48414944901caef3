/*
 * Shows the confirm button for a pending media removal. A click reads the trash and original
 * selections and passes a purge of them to CalendarMediaArchiveRun, together with the scope and
 * the shared busy and error states.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class CalendarMediaArchiveActions(
    private val scope: CoroutineScope,
    private val manager: CalendarMediaManager,
    private val removingTrash: MutableState<MediaTrashItem?>,
    private val removingOriginal: MutableState<MediaOriginalItem?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>
) {

    @Composable
    operator fun invoke() {
        // The lambda is remembered per scope and manager. It reads the states when clicked, not
        // during composition, so new selections are picked up without a new lambda.
        val purge = remember(scope, manager) {
            {
                // The selections are copied here so the purge uses what was selected at the click.
                val trash = removingTrash.value
                val original = removingOriginal.value
                runCalendarMediaArchive(scope, busy, error) {
                    CalendarMediaArchivePurge(
                        trash = trash,
                        manager = manager,
                        original = original,
                        removingTrash = removingTrash,
                        removingOriginal = removingOriginal
                    )
                }
            }
        }
        // The button stays disabled while busy is true.
        Button(
            onClick = purge,
            enabled = !busy.value
        ) {
            CalendarMediaArchivePurgeLabel()
        }
    }
}
