/*
 * Draws the scrollable details panel for one media asset: a header, a preview, previous and next
 * stepping through `assets`, title and caption editing, export, album membership, screen delivery
 * rows and a trash action. All mutable state lives in caller-owned MutableState holders, so the
 * panel reads and writes the caller's values and recomposes when they change. Every server action
 * goes through mediaDetailsRun with the shared busy and error states, and most action buttons are
 * disabled while busy or offline. The base revision, title and caption hold the last saved
 * metadata, and the Save logic compares the edited fields against them.
 */
package app.lorsaza.calendar.core

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

internal class CalendarMediaDetailsContent(
    private val ready: Boolean,
    private val play: () -> Unit,
    private val writable: Boolean,
    private val account: Boolean,
    private val titleState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val coroutine: CoroutineScope,
    private val manager: CalendarMediaManager,
    private val asset: CalendarRecord,
    private val baseRevisionState: MutableLongState,
    private val metadataRequest: String,
    private val baseTitleState: MutableState<String>,
    private val baseDescriptionState: MutableState<String>,
    private val offline: Boolean,
    private val albums: List<CalendarRecord>,
    private val delete: () -> Unit,
    private val close: () -> Unit,
    private val fullFileState: MutableState<Bitmap?>,
    private val assets: List<CalendarRecord>,
    private val select: (String) -> Unit,
    private val exportIdState: MutableState<String?>,
    private val exportScopeState: MutableState<String?>,
    private val saver: ManagedActivityResultLauncher<String, Uri?>,
    private val sendingState: MutableState<Boolean>,
    private val editingDisplayState: MutableState<MediaManifest?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    calendarText("Photo details"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                TextButton(onClick = close) { Text(calendarText("Close")) }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.25f)
                    .background(CalendarDesign.paleBlue, RoundedCornerShape(12.dp))
                    .clickable(enabled = ready, onClick = play),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the full bitmap once `fullFileState` holds one. Until then it falls back
                // to the thumbnail.
                fullFileState.value?.let { bitmap -> CalendarMediaImage(bitmap, titleState.value, Modifier.fillMaxSize()) } ?: MediaThumbnail(manager, asset, true)
                // The overlaid Play button appears only for assets whose `kind` is "video", but
                // tapping the box plays any asset once `ready` is true.
                if (asset.data["kind"]?.jsonPrimitive?.content == "video") Button(play, enabled = ready) { Text(calendarText("Play")) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // If the asset is not in `assets`, the index is -1. Previous is then disabled
                // because -1 > 0 is false, and Next is disabled because -1 is not in the range,
                // and the counter reads "0 / n". With 5 assets at index 4, Next is disabled
                // because 4 is outside 0 until 4.
                val currentAssetIndex = assets.indexOfFirst { it.id == asset.id }
                TextButton({ select(assets[currentAssetIndex - 1].id) }, enabled = currentAssetIndex > 0) { Text(calendarText("Previous")) }
                Text("${currentAssetIndex + 1} / ${assets.size}")
                TextButton({ select(assets[currentAssetIndex + 1].id) }, enabled = currentAssetIndex in 0 until assets.lastIndex) { Text(calendarText("Next")) }
            }
            if (writable && account) {
                // Input is cut to 255 characters for the title and 2000 for the caption, so a long
                // paste is silently truncated.
                CalendarTextField(titleState.value, { titleState.value = it.take(255) }, calendarText("Photo name"))
                CalendarTextField(descriptionState.value, { descriptionState.value = it.take(2000) }, calendarText("Caption"))
                Button({
                    runCalendarMediaArchive(coroutine, busyState, errorState) {
                        // Only changed fields are sent, and unchanged ones go as null. For
                        // example, editing just the caption sends title = null and the new
                        // description, tagged with the current base revision and the fixed request
                        // id.
                        manager.updateMediaMetadata(
                            assetId = asset.id,
                            baseRevision = baseRevisionState.longValue,
                            requestId = metadataRequest,
                            title = titleState.value.takeIf { it != baseTitleState.value },
                            description = descriptionState.value.takeIf { it != baseDescriptionState.value },
                        )
                        // These lines run only if the update returns without throwing. Bumping the
                        // base revision by one and copying the saved text into the base values
                        // makes the Save condition false again until the next edit.
                        baseRevisionState.longValue += 1L
                        baseTitleState.value = titleState.value
                        baseDescriptionState.value = descriptionState.value
                    }
                }, enabled = !busyState.value && !offline && titleState.value.isNotBlank() && (titleState.value != baseTitleState.value || descriptionState.value != baseDescriptionState.value)) { Text(calendarText("Save")) }
            } else if (descriptionState.value.isNotBlank()) Text(descriptionState.value)
            if (busyState.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            errorState.value?.let { message ->
                Text(calendarMediaError(message), color = CalendarDesign.errorText)
                // Reload is offered only when the asset's own revision differs from the base
                // revision. It adopts the asset's revision and clears the error, but it leaves the
                // edited title and caption as typed.
                if (asset.revision != baseRevisionState.longValue) TextButton({
                    baseRevisionState.longValue = asset.revision
                    errorState.value = null
                }) { Text(calendarText("Reload")) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(play, enabled = ready) { Text(calendarText("Open")) }
                if (account) TextButton({
                    // The export id and the "original" scope are set before the launch, so they
                    // already hold this asset when the save result comes back. The current title
                    // is passed to the launcher as its input.
                    exportIdState.value = asset.id
                    exportScopeState.value = "original"
                    saver.launch(titleState.value)
                }, enabled = !offline && !busyState.value) { Text(calendarText("Save to device")) }
                // This button only raises the sending flag. While that flag is set, the button
                // stays disabled, so repeated taps cannot raise it again.
                if (writable && account) TextButton({ sendingState.value = true }, enabled = !offline && !busyState.value && !sendingState.value) { Text(calendarText("Send to screen")) }
            }
            if (account && albums.isNotEmpty()) {
                Text(calendarText("Albums"), style = MaterialTheme.typography.titleMedium)
                albums.forEach { album ->
                    val assetIds = (album.data["assetIds"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
                    val selected = assetIds.contains(asset.id)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = selected,
                            onCheckedChange = { checked ->
                                runCalendarMediaArchive(coroutine, busyState, errorState) {
                                    // The album's whole id list is sent, not a single change.
                                    // Checking appends this asset's id, and unchecking removes its
                                    // first occurrence.
                                    manager.replaceMediaAlbumItems(album, if (checked) assetIds + asset.id else assetIds - asset.id)
                                }
                            },
                            enabled = writable && !offline && !busyState.value,
                        )
                        Text(photoTitle(album))
                    }
                }
            }
            if (account) {
                Text(calendarText("Screen delivery"), style = MaterialTheme.typography.titleMedium)
                // Only delivery records whose assetId matches this asset are listed. When none
                // match, a placeholder line is shown instead.
                val deliveries = manager.delivery.filter { delivery -> delivery.assetId == asset.id }
                if (deliveries.isEmpty()) Text(calendarText("No delivery records yet"), color = CalendarDesign.muted)
                deliveries.forEach { delivery ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(delivery.deviceName)
                            // The raw status string is shown through calendarDomainText under the
                            // "mediaDeliveryState" key, not as the raw value.
                            Text(calendarDomainText("mediaDeliveryState", delivery.status), color = CalendarDesign.muted)
                        }
                        // The manifest loaded for this delivery is stored in
                        // `editingDisplayState`, which the caller owns.
                        if (writable) TextButton({ runCalendarMediaArchive(coroutine, busyState, errorState) { editingDisplayState.value = manager.loadDisplayManifest(delivery) } }, enabled = !offline && !busyState.value) { Text(calendarText("Edit screen")) }
                        // Resend passes both the delivery record and the current asset to the
                        // manager, and it runs under the same busy and error handling as the other
                        // actions.
                        if (writable) TextButton({ runCalendarMediaArchive(coroutine, busyState, errorState) { manager.resendMediaDelivery(delivery, asset) } }, enabled = !offline && !busyState.value) { Text(calendarText("Resend")) }
                    }
                }
                // Refresh reloads the manager's delivery records for every asset, not just this
                // one. The list above is then filtered again on the next recomposition.
                TextButton({ runCalendarMediaArchive(coroutine, busyState, errorState) { manager.refreshMediaDelivery() } }, enabled = !offline && !busyState.value) { Text(calendarText("Refresh")) }
            }
            // Trash is handed to the caller's `delete` callback. It is offered only to writable
            // accounts and disabled while offline or busy.
            if (writable && account) TextButton(delete, enabled = !offline && !busyState.value) { Text(calendarText("Move to trash")) }
        }
    }
}
