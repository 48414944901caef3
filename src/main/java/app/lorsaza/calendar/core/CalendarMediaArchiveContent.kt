/*
 * Shows one of two archive pages, recently deleted photos or stored cloud originals, picked by the
 * page string, with paging and a reload button. The class keeps no state of its own. Busy, error,
 * pending-removal, export and file-save state belong to the caller and are passed on to each item
 * card, so every action shares one progress bar and one error line. Every network action goes
 * through runCalendarMediaArchive with the same scope, busy and error. Lists come from
 * manager.trash and manager.originals, each holding items plus an optional nextCursor for the next
 * page.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn

/**
 * Every mutable value comes in as a caller-owned MutableState, so building a new instance on each
 * recomposition keeps the current busy flag, error and selections.
 */
private class CalendarMediaArchiveBody(
    private val writable: Boolean,
    private val manager: CalendarMediaManager,
    private val scope: CoroutineScope,
    private val page: String,
    private val close: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val removingTrash: MutableState<MediaTrashItem?>,
    private val saver: ManagedActivityResultLauncher<String, Uri?>,
    private val exportItem: MutableState<MediaOriginalItem?>,
    private val removingOriginal: MutableState<MediaOriginalItem?>
) {
    /**
     * As an operator, invoke lets a built instance be called like a composable function, for
     * example CalendarMediaArchiveContent(...)().
     */
    @Composable operator fun invoke() {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(Modifier) {
                Text(
                    calendarText(
                        if (page == "trash") "Recently deleted"
                        else "Stored originals"
                    ),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge
                )
                TextButton(close) { Text(calendarText("Close")) }
            }
            // Read-only viewers never see the parent controls.
            if (writable) {
                CalendarMediaParentControls(manager)
            }
            if (busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (manager.offline) {
                Text(
                    calendarText("Offline"),
                    color = CalendarDesign.muted
                )
            }
            error.value?.let {
                Text(
                    calendarMediaError(it),
                    color = CalendarDesign.errorText
                )
            }
            // weight(1f) gives the list the height left over, so only the list scrolls and the
            // header, status lines and Reload button stay in view.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (page == "trash") {
                    Text(
                        calendarText(
                            "Photos stay in recently deleted for 7 days. " +
                                "Screens stop displaying them when they reconnect."
                        )
                    )
                    // Comparing with true tells a list that is not loaded yet (null, no message)
                    // apart from a loaded, empty one.
                    if (manager.trash?.items?.isEmpty() == true) {
                        Text(calendarText("Recently deleted is empty"))
                    }
                    manager.trash?.items.orEmpty().forEach { item ->
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = CalendarDesign.palePink
                        ) {
                            trashItemCard(
                                item,
                                manager,
                                scope,
                                writable,
                                busy,
                                error,
                                removingTrash
                            )
                        }
                    }
                    // Load more appears only while the server returns a cursor. Because the
                    // remembered lambda is keyed on the cursor, it is rebuilt after each page and
                    // requests the newest cursor.
                    manager.trash?.nextCursor?.let { cursor ->
                        val loadMore = remember(scope, manager, cursor) {
                            { runCalendarMediaArchive(scope, busy, error) {
                                manager.trashPage(cursor)
                            } }
                        }
                        OutlinedButton(
                            loadMore,
                            enabled = !busy.value && !manager.offline
                        ) {
                            Text(calendarText("Load more"))
                        }
                    }
                } else {
                    Text(
                        calendarText(
                            "Review cloud originals, including files that failed processing. " +
                                "Download originals before removing them."
                        )
                    )
                    // Integer division by 1,048,576 rounds down, so 1,572,864 bytes shows as 1 MB
                    // and anything under 1 MiB shows as 0 MB.
                    manager.originals?.let {
                        Text(
                            calendarText(
                                "{0} used · {1} reserved · {2} Calendar capacity",
                                listOf(
                                    "${it.storedBytes / (1024 * 1024)} MB",
                                    "${it.reservedBytes / (1024 * 1024)} MB",
                                    "${it.limitBytes / (1024 * 1024)} MB"
                                )
                            )
                        )
                    }
                    if (manager.originals?.items?.isEmpty() == true) {
                        Text(calendarText("No cloud originals are stored in this family yet."))
                    }
                    // Uploads sharing a checksum are listed together
                    val groups = manager.originals?.items.orEmpty().groupBy { item ->
                        item.checksum
                    }
                    groups.values.forEach { items ->
                        if (items.first().copies > 1) {
                            Text(calendarText("{0} identical uploads", listOf(items.first().copies)), style = MaterialTheme.typography.titleSmall)
                        }
                        items.forEach { item ->
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = CalendarDesign.paleBlue
                            ) {
                                // The card gets the save launcher and the export and removal
                                // states, so downloading or removing an original is handled
                                // outside this list.
                                MediaArchiveItemRow(item, scope, manager, writable, busy, error, saver, exportItem, removingOriginal)
                            }
                        }
                    }
                    // Works like the trash paging above. The cursor key makes each press load the
                    // page after the one last loaded.
                    manager.originals?.nextCursor?.let { cursor ->
                        val loadMore = remember(scope, manager, cursor) {
                            { runCalendarMediaArchive(scope, busy, error) {
                                manager.loadOriginalPage(cursor)
                            } }
                        }
                        OutlinedButton(
                            loadMore,
                            enabled = !busy.value && !manager.offline
                        ) {
                            Text(calendarText("Load more"))
                        }
                    }
                }
            }
            // Keys include page, so after switching between trash and originals the Reload lambda
            // reloads the page now shown.
            val reloadCurrent = remember(scope, page, manager) {
                { runCalendarMediaArchive(scope, busy, error) {
                    manager.loadMediaPage(page)
                } }
            }
            // Reload sits outside the scrolling column. Like Load more, it is disabled while a
            // request runs or the manager is offline, which stops overlapping requests.
            OutlinedButton(
                reloadCurrent,
                enabled = !busy.value && !manager.offline
            ) { Text(calendarText("Reload")) }
        }
    }
}

/*
 * Renders the media archive as a dialog-style panel: a rounded surface at most 820 dp wide,
 * filling the width and 94% of the available height, with a CalendarMediaArchiveBody as its
 * content. The class is itself a composable lambda, so an instance can be passed wherever content
 * is expected. The busy flag, error text, pending trash or original removal and export target are
 * shared MutableState objects, so changes made through the body reach whoever created them.
 */
internal class CalendarMediaArchiveContent(
    private val writable: Boolean,
    private val manager: CalendarMediaManager,
    private val scope: CoroutineScope,
    private val page: String,
    private val close: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val removingTrash: MutableState<MediaTrashItem?>,
    private val saver: ManagedActivityResultLauncher<String, Uri?>,
    private val exportItem: MutableState<MediaOriginalItem?>,
    private val removingOriginal: MutableState<MediaOriginalItem?>
) {

    @Composable
    operator fun invoke() {
        // Every constructor value goes unchanged to the body and none is read here, so any change
        // to what the body needs means editing both parameter lists.
        Surface(
            modifier = Modifier
                .widthIn(max = 820.dp)
                .fillMaxWidth()
                .fillMaxHeight(0.94f),
            shape = RoundedCornerShape(22.dp),
            color = CalendarDesign.surface,
            content = { CalendarMediaArchiveBody(
                writable = writable,
                manager = manager,
                scope = scope,
                page = page,
                close = close,
                busy = busy,
                error = error,
                removingTrash = removingTrash,
                saver = saver,
                exportItem = exportItem,
                removingOriginal = removingOriginal
            )() }
        )
    }
}
