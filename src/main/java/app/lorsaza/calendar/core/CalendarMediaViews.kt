/*
 * The small pieces the photo screens share: titles, the one busy/error runner every media action
 * goes through, bitmap decoding, the thumbnail and image views, the caption, the dialog frame, the
 * trash card, the album-editor helpers, the settings editor with its section tabs and preview,
 * and the slideshow's stepping rules.
 */
package app.lorsaza.calendar.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A photo's or album's title; untitled ones fall back to the file name, then "Photo" or "Album". */
fun photoTitle(record: CalendarRecord): String =
    listOf("title", "filename").firstNotNullOfOrNull { key -> record.data[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } }
        ?: calendarText(if (record.kind == "mediaAlbum") "Album" else "Photo")

@JvmName("recordPhotoTitle")
fun CalendarRecord.photoTitle(): String = photoTitle(this)

/**
 * Runs one media action at a time: a call while busy is dropped, the error clears at the start,
 * a failure's message lands in error (cancellation is not an error), and busy clears at the end.
 * The action resumes on the main thread after its requests, so the state it writes for the screens
 * is never written while a dialog composes (a scope whose dispatcher doesn't confine would go on
 * from the I/O thread).
 */
internal fun runCalendarMediaArchive(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, work: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch(Dispatchers.Main.immediate) {
        try {
            work()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error.value = failure.message
        } finally {
            busy.value = false
        }
    }
}

/** Decodes a photo (or a video's first frame) with its longer side at most about [maxSide] pixels. */
fun decodeMediaBitmap(file: File, maxSide: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    if (bounds.outWidth > 0 && bounds.outHeight > 0) {
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })?.let { return it }
    }
    return runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(file.path)
                getFrameAtTime(0)
            } finally {
                release()
            }
        }
    }.getOrNull()
}

fun loadBitmap(file: File): Bitmap? = decodeMediaBitmap(file, 400)

@Composable
fun CalendarMediaImage(bitmap: Bitmap, description: String, modifier: Modifier = Modifier) =
    CalendarMediaImage(bitmap, description, "cover", "black", .5f, .5f, modifier)

/** A photo fitted ("contain") or cropped ("cover") around its focal point, over black or a blurred copy. */
@Composable
fun CalendarMediaImage(bitmap: Bitmap, description: String, fit: String, background: String, focalX: Float, focalY: Float, modifier: Modifier = Modifier) {
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    val alignment = BiasAlignment(focalX * 2 - 1, focalY * 2 - 1)
    Box(modifier.background(Color.Black)) {
        if (fit != "cover" && background == "blur") {
            Image(image, null, Modifier.matchParentSize().blur(24.dp), contentScale = ContentScale.Crop)
        }
        Image(image, description, Modifier.matchParentSize(), alignment = alignment,
            contentScale = if (fit == "cover") ContentScale.Crop else ContentScale.Fit)
    }
}

/** A library tile's picture: the cached thumbnail once it is loaded, a plain pale square before. */
@Composable
fun MediaThumbnail(manager: CalendarMediaManager, asset: CalendarRecord, large: Boolean) {
    val bitmap = remember(asset.id, asset.revision) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(manager, asset.id, asset.revision) { loadMediaThumbnail(asset, manager, bitmap) }
    val current = bitmap.value
    if (current != null) {
        CalendarMediaImage(current, photoTitle(asset), Modifier.fillMaxSize())
    } else {
        Box(Modifier.fillMaxSize().background(CalendarDesign.paleBlue), contentAlignment = Alignment.Center) {
            if (large) Text(calendarDomainText("mediaUploadState", asset.data["state"]?.jsonPrimitive?.contentOrNull ?: "processing"), color = CalendarDesign.muted)
        }
    }
}

@Composable
fun CalendarMediaCaption(text: String) {
    Text(text, Modifier.padding(horizontal = 18.dp, vertical = 12.dp), color = Color.White, style = MaterialTheme.typography.titleMedium)
}

/** One photo in recently deleted: restore it, or ask before deleting it for good. */
@Composable
internal fun trashItemCard(
    item: MediaTrashItem,
    manager: CalendarMediaManager,
    scope: CoroutineScope,
    writable: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    removingTrash: MutableState<MediaTrashItem?>,
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(item.title.ifBlank { item.filename }, style = MaterialTheme.typography.titleMedium)
        Text("${item.bytes / (1024 * 1024)} MB", color = CalendarDesign.muted)
        val enabled = writable && !busy.value && !manager.offline
        androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ runCalendarMediaArchive(scope, busy, error) { manager.restore(item) } }, enabled = enabled) { Text(calendarText("Restore")) }
            TextButton({ removingTrash.value = item }, enabled = enabled) { CalendarMediaArchivePurgeLabel() }
        }
    }
}

@Composable
internal fun CalendarMediaArchivePurgeLabel() = Text(calendarText("Permanently delete"))

// ---- the album editor ----

internal fun editWorkspace(editing: MutableState<JsonObject>, key: String, value: JsonElement) {
    editing.value = JsonObject(editing.value + (key to value))
}

private fun CalendarRecord.text(key: String) = data[key]?.jsonPrimitive?.contentOrNull.orEmpty()

internal fun fileNameComparator(): Comparator<CalendarRecord> = compareBy { it.text("filename").lowercase() }

internal fun newestFirstComparator(): Comparator<CalendarRecord> = compareByDescending { it.text("createdAt").ifEmpty { it.updatedAt } }

internal fun oldestFirstComparator(): Comparator<CalendarRecord> = compareBy { it.text("createdAt").ifEmpty { it.updatedAt } }

/** Saves an album draft (name, photos in order, cover), then drops the draft and leaves editing. */
internal suspend fun saveDraftAction(manager: CalendarMediaManager, id: String, raw: JsonObject, ids: List<String>, editing: MutableState<JsonObject?>) {
    manager.album(id, raw["title"]!!.jsonPrimitive.content, ids, raw["revision"]?.jsonPrimitive?.longOrNull ?: 0,
        UUID.randomUUID().toString(), raw["coverAssetId"]?.jsonPrimitive?.contentOrNull?.takeIf { it in ids })
    manager.saveDraft(id, null)
    editing.value = null
}

internal fun albumAssetIds(album: CalendarRecord): List<String> =
    (album.data["assetIds"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()

// ---- the settings editor ----

private val mediaSettingSections = listOf("Playback", "Display", "Sound", "Storage", "Screensaver")

/** Section tabs over CalendarMediaSettingsEditorContent; resetKey starts the typed seconds afresh. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CalendarMediaSettingsEditor(
    settings: MediaSettings,
    onSettingsChange: (MediaSettings) -> Unit,
    modifier: Modifier = Modifier,
    onValidChange: (Boolean) -> Unit = {},
    resetKey: Any? = null,
) {
    val section = remember { mutableStateOf(mediaSettingSections.first()) }
    val seconds = remember(resetKey) { mutableStateOf(settings.photoSeconds.toString()) }
    Column(modifier) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            mediaSettingSections.forEach { name ->
                FilterChip(section.value == name, { section.value = name }, { ChoiceChipLabel(name) })
            }
        }
        CalendarMediaSettingsEditorContent(section, settings, seconds, onSettingsChange, onValidChange)()
    }
}

@Composable
internal fun FlowRowScope.PlaybackFlowRowContent(settings: MediaSettings, onValidChange: (Boolean) -> Unit, onChange: (MediaSettings) -> Unit) {
    listOf(5L, 10L, 30L, 60L).forEach { value ->
        FilterChip(settings.photoSeconds == value, {
            onValidChange(true)
            onChange(settings.copy(photoSeconds = value))
        }, { ChoiceChipLabel("$value s") })
    }
}

@Composable
internal fun FlowRowScope.StorageFlowRowContent(settings: MediaSettings, onChange: (MediaSettings) -> Unit) {
    listOf(256L, 1024L, 4096L).forEach { megabytes ->
        val bytes = megabytes * 1_048_576
        FilterChip(settings.cacheBytes == bytes, { onChange(settings.copy(cacheBytes = bytes)) }, { ChoiceChipLabel("$megabytes MB") })
    }
}

@Composable
internal fun ChoiceChipLabel(label: String) = Text(calendarText(label))

/** How [item] looks with [settings]: its thumbnail fitted and backed as the slideshow would. */
@Composable
fun CalendarMediaSettingsPreview(manager: CalendarMediaManager, item: CalendarRecord, settings: MediaSettings) {
    val bitmap = remember(item.id, item.revision) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(manager, item.id, item.revision) { loadMediaThumbnail(item, manager, bitmap) }
    val shape = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black, RoundedCornerShape(12.dp))
    bitmap.value?.let { CalendarMediaImage(it, photoTitle(item), settings.fit ?: "contain", settings.background ?: "blur", .5f, .5f, shape) }
        ?: Box(shape)
}

// ---- slideshow steps ----

data class CalendarMediaAssetStep(val index: Int, val bag: List<String>, val more: Boolean)

/**
 * The next asset of a manual step. In order, it moves by one and wraps. Shuffled, it draws from a
 * bag of the not yet shown ids; when the bag runs out going forward without [more], -1 ends the run.
 */
fun calendarMediaAssetStep(
    assets: List<CalendarRecord>,
    order: String,
    currentId: String?,
    photoPosition: Int,
    forward: Boolean,
    more: Boolean,
    preserveCurrentBag: Boolean,
    bag: List<String> = emptyList(),
): CalendarMediaAssetStep {
    if (assets.isEmpty()) return CalendarMediaAssetStep(-1, emptyList(), false)
    val current = assets.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: photoPosition.coerceIn(0, assets.lastIndex)
    if (order != "shuffle" || !forward) {
        return CalendarMediaAssetStep(Math.floorMod(current + if (forward) 1 else -1, assets.size), emptyList(), more)
    }
    val remaining = (if (preserveCurrentBag) bag else emptyList()).filter { id -> assets.any { it.id == id } && id != currentId }
        .ifEmpty { if (more || bag.isEmpty()) assets.map { it.id }.filter { it != currentId } else emptyList() }
    if (remaining.isEmpty()) return CalendarMediaAssetStep(-1, emptyList(), false)
    val pick = remaining.random()
    return CalendarMediaAssetStep(assets.indexOfFirst { it.id == pick }, remaining - pick, remaining.size > 1)
}

/** A broadcast (automatic) step: always moves, wrapping at the ends; shuffled, to a random other asset. */
fun calendarBroadcastAssetStep(assets: List<CalendarRecord>, currentId: String?, order: String, forward: Boolean): CalendarMediaAssetStep {
    if (assets.isEmpty()) return CalendarMediaAssetStep(0, emptyList(), false)
    val current = assets.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
    val index = if (order == "shuffle" && assets.size > 1) (assets.indices - current).random()
        else Math.floorMod(current + if (forward) 1 else -1, assets.size)
    return CalendarMediaAssetStep(index, emptyList(), true)
}
