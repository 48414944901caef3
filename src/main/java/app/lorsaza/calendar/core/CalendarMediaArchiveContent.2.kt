/*
 * Renders the media archive as a dialog-style panel: a rounded surface at most 820 dp wide,
 * filling the width and 94% of the available height, with a CalendarMediaArchiveBody as its
 * content. The class is itself a composable lambda, so an instance can be passed wherever content
 * is expected. The busy flag, error text, pending trash or original removal and export target are
 * shared MutableState objects, so changes made through the body reach whoever created them.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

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
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Every constructor value goes unchanged to the body and none is read here, so any change
        // to what the body needs means editing both parameter lists.
        Surface(
            modifier = Modifier
                .widthIn(max = 820.dp)
                .fillMaxWidth()
                .fillMaxHeight(0.94f),
            shape = RoundedCornerShape(22.dp),
            color = CalendarDesign.Surface,
            content = CalendarMediaArchiveBody(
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
            )
        )
    }
}
