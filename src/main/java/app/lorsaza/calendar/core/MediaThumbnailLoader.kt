/*
 * Fetches an asset's cached thumbnail, decodes it on the IO dispatcher and publishes the bitmap
 * through a Compose state holder.
 */
package app.lorsaza.calendar.core

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive

// Loads the cached thumbnail only once the asset reports it is ready; failures are ignored.
internal suspend fun loadMediaThumbnail(
    asset: CalendarRecord,
    manager: CalendarMediaManager,
    state: MutableState<Bitmap?>
) {
    val status = asset.data["state"]?.jsonPrimitive?.content
    if (status != "ready") return
    runCatching {
        val file = manager.cache(asset, "thumbnail")
        val bitmap = withContext(Dispatchers.IO) { loadBitmap(file) }
        // Assigned after withContext returns, so the state write runs on the caller's context, not
        // the IO pool.
        state.value = bitmap
    }
}
