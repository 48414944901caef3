/*
 * Shows the download, retry and remove buttons for one archived original in a flow row, all
 * disabled while busyState is true or the manager is offline. Download sets exportItemState before
 * launching the save picker, so it is filled before any result arrives. Retry runs through
 * runArchiveAction with the shared busy and error states. Remove only stores the item in
 * removingOriginalState.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FlowRowScope.ArchiveActions(
  item: MediaOriginalItem,
  saver: ManagedActivityResultLauncher<String, Uri?>,
  manager: CalendarMediaManager,
  scope: CoroutineScope,
  writable: Boolean,
  exportItemState: MutableState<MediaOriginalItem?>,
  busyState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  removingOriginalState: MutableState<MediaOriginalItem?>,
) {
  val onDownload = remember(item, saver) {
    { exportItemState.value = item; saver.launch(item.filename) }
  }
  OutlinedButton(
    onClick = onDownload,
    enabled = item.canDownload && !busyState.value && !manager.offline,
  ) { Text(stringResource(R.string.cal_download)) }
  // Retry is left out entirely, not just disabled, when the item cannot be retried.
  if (item.canRetry) {
    val onRetry = remember(manager, item, scope) {
      { runCalendarMediaArchive(scope, busyState, errorState) { manager.retryOriginal(item) } }
    }
    TextButton(
      onClick = onRetry,
      enabled = writable && manager.parentUnlocked && !busyState.value && !manager.offline,
    ) { with(RetryLambda) { invoke() } }
  }
  val onRemove = remember(item) {
    { removingOriginalState.value = item }
  }
  // Retry and remove also need a writable archive and an unlocked parent, and remove is further
  // blocked for items marked keep.
  TextButton(
    onClick = onRemove,
    enabled = writable && manager.parentUnlocked && !busyState.value && !manager.offline && !item.keep,
  ) { Text(stringResource(R.string.cal_remove)) }
}
