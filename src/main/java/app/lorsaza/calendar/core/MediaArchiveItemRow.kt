/*
 * Shows one archived original media item as a card with its filename, upload state and size, a
 * keep-original checkbox and a row of item actions. The caller owns and passes in all mutable
 * state: the busy flag, the error text and the pending export and removal targets. Toggling the
 * checkbox goes through scope.launchMediaArchiveAction with the busy and error states.
 * MediaArchiveItemActions gets those same states plus the saver launcher.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MediaArchiveItemRow(
    item: MediaOriginalItem,
    scope: CoroutineScope,
    manager: CalendarMediaManager,
    writable: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    saver: ManagedActivityResultLauncher<String, Uri?>,
    exportItem: MutableState<MediaOriginalItem?>,
    removingOriginal: MutableState<MediaOriginalItem?>
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(item.filename, style = MaterialTheme.typography.titleMedium)
        // Integer division by 1,048,576 rounds down, so 3,000,000 bytes shows as 2 MB and anything
        // under 1 MiB shows 0 MB.
        Text("${calendarDomainText("mediaUploadState", item.state)} · ${item.countedBytes / (1024 * 1024)} MB", color = CalendarDesign.muted)
        // The checkbox is enabled only when the row is writable, the manager's parent lock is
        // open, nothing is busy, the manager is online and the item is not trashed. Its remembered
        // lambda is rebuilt when the item changes, and it writes the negation of the captured
        // item.keep.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The checked value is not used; the action only depends on the manager and the item.
            Checkbox(item.keep, remember(scope, manager, item) { { _: Boolean -> runCalendarMediaArchive(scope, busy, error) { manager.setKeepOriginal(item, !item.keep) } } }, enabled = writable && manager.parentUnlocked && !busy.value && !manager.offline && item.state != "trashed")
            Text(calendarText("Keep this original"), Modifier.padding(top = 12.dp))
        }
        // Trashed items have a disabled checkbox, so this line explains why.
        if (item.state == "trashed") Text(calendarText("Restore this photo before marking its original to keep."), color = CalendarDesign.muted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ArchiveActions(item, saver, manager, scope, writable, exportItem, busy, error, removingOriginal)
        }
    }
}
