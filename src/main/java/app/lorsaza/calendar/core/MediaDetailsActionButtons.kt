/*
 * Renders the Play, Export and Send buttons of a media details row, enabling each according to
 * readiness, account presence, connectivity and a shared busy flag. Export writes the asset id and
 * manager identity into caller-owned state and then opens the save picker, so whatever handles the
 * picker's result can tell which asset to write. Send only sets the sending flag for the caller to
 * act on.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.jsonPrimitive

@Composable
private fun FlowRowScope.MediaDetailsActionButtons(
    play: () -> Unit,
    ready: Boolean,
    account: Boolean,
    exportId: MutableState<String>,
    asset: CalendarRecord,
    exportScope: MutableState<String>,
    manager: CalendarMediaManager,
    saver: ManagedActivityResultLauncher<String, Uri?>,
    title: MutableState<String>,
    offline: Boolean,
    busy: MutableState<Boolean>,
    writable: Boolean,
    sending: MutableState<Boolean>,
) {
    OutlinedButton(onClick = play, enabled = ready) { Text(calendarText("Play")) }
    if (account) {
        OutlinedButton(
            onClick = {
                exportId.value = asset.id
                exportScope.value = manager.identity
                saver.launch(asset.data["filename"]?.jsonPrimitive?.content ?: title.value)
            },
            // Export stays available for assets whose processing failed
            enabled = (ready || asset.data["state"]?.jsonPrimitive?.content == "failed") && !offline && !busy.value,
        ) { Text(calendarText("Export")) }
    }
    // Send needs write access on top of an account, unlike Export.
    if (account && writable) {
        Button(onClick = { sending.value = true }, enabled = ready && !offline && !busy.value) {
            Text(calendarText("Send"))
        }
    }
}
