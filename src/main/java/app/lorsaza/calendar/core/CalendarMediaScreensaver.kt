/*
 * A paired display's photos: wraps the display's content, keeps the media sync running
 * (calendarMediaHostBlock), watches touches (CalendarMediaActivityPointerHandler) and, after the
 * idle time of the screen's photo settings, covers the content with the slideshow (MediaPlayer)
 * of the photos received and saved on this display. A touch, a reminder or the display's rest
 * ends it (CalendarMediaPolicy.exit). Photos step on after photoSeconds; videos when they end.
 */
package app.lorsaza.calendar.core

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLifecycleOwner
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Wraps a paired display's content and, once the screen has been idle long enough, lays the
 * slideshow over it. On a display a LaunchedEffect keyed on the manager runs the media host loop,
 * and the activity loop is started once and reads settings, the playable list and suppression
 * through rememberUpdatedState, so it sees new values without restarting. Idle time is counted in
 * elapsedRealtime: a touch only moves it forward, and closing the slideshow restarts it from now,
 * so the full idle time must pass again. Changes to reminder, sleeping or settings go through
 * calendarMediaScreensaverSuppressedReset.
 */
@Composable
fun CalendarMediaScreensaver(model: CalendarModel, state: CalendarState, reminder: Boolean, sleeping: Boolean, content: @Composable () -> Unit) {
    val manager = model.media
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the manager, so a new identity's manager restarts the host loop.
    if (manager.isDisplay) LaunchedEffect(manager) { calendarMediaHostBlock(state, lifecycle, manager, model) }
    val settings = manager.playbackSettings
    // A phone gets an empty list, so the slideshow never renders there.
    val playable = if (manager.isDisplay) manager.playable(state.snapshot) else emptyList()
    val active = remember { mutableStateOf(false) }
    val idleSince = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val suppressed = rememberUpdatedState(reminder || sleeping || !manager.isDisplay)
    val hasSnapshot = rememberUpdatedState(state.snapshot != null)
    val latestSettings = rememberUpdatedState(settings)
    val latestPlayable = rememberUpdatedState(playable)
    LaunchedEffect(reminder || sleeping, settings) { calendarMediaScreensaverSuppressedReset(reminder || sleeping, settings, active, idleSince) }
    LaunchedEffect(Unit) { calendarMediaScreensaverActivityLoop(true, manager, idleSince, suppressed, hasSnapshot, latestSettings, latestPlayable, active) }
    // A touch restarts the idle time and closes the slideshow.
    val touch = CalendarMediaInteraction.lastTouch
    LaunchedEffect(touch) {
        // maxOf keeps the idle start from moving backwards when the recorded touch is older than
        // the last reset.
        idleSince.longValue = maxOf(idleSince.longValue, touch)
        if (active.value && CalendarMediaPolicy.exit(touch = true, reminder = reminder, sleeping = sleeping, authorized = manager.isDisplay)) active.value = false
    }
    Box(Modifier.fillMaxSize().pointerInput(Unit, CalendarMediaActivityPointerHandler)) {
        content()
        if (active.value && playable.isNotEmpty()) CalendarMediaSlideshow(manager, playable, settings) {
            active.value = false
            idleSince.longValue = SystemClock.elapsedRealtime()
        }
    }
}

@Composable
private fun CalendarMediaSlideshow(manager: CalendarMediaManager, assets: List<CalendarRecord>, settings: MediaSettings, close: () -> Unit) {
    val session = "screensaver"
    val scope = rememberCoroutineScope()
    val playback = remember { mutableStateOf(manager.disk.playback[session] ?: CalendarMediaPlaybackState()) }
    val saved = manager.disk.playback[session]
    // A position saved while running is reapplied to the local state.
    LaunchedEffect(saved) { saved?.let { playback.value = it } }
    val asset = assets.firstOrNull { it.id == playback.value.assetId } ?: assets.first()
    val presentation = manager.disk.manifest?.presentations?.firstOrNull { it.assetId == asset.id }
    // Bumped to reload or restart the current asset even when its id stays the same.
    val cycle = remember { mutableLongStateOf(0L) }
    val file = remember { mutableStateOf<File?>(null) }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val ready = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val controls = remember { mutableStateOf(false) }
    val video = remember { mutableStateOf<CalendarVideoView?>(null) }
    val now = remember { mutableStateOf(Instant.now()) }
    val latestAssets = rememberUpdatedState(assets)
    val latestSettings = rememberUpdatedState(settings)
    val latestPlayback = rememberUpdatedState(playback.value)
    val latestCycle = rememberUpdatedState(cycle.longValue)
    val currentClose = rememberUpdatedState(close)
    val video_ = asset.data["kind"]?.jsonPrimitive?.contentOrNull == "video"
    // Each load clears the previous result, then caches the display variant (downloading it if
    // needed) and decodes a bitmap. Cancellation is rethrown so leaving the asset stops the load;
    // other failures become the shown error. Only a photo is marked ready here.
    LaunchedEffect(asset.id, cycle.longValue) {
        ready.value = false
        error.value = null
        bitmap.value = null
        runCatching {
            val local = manager.cache(asset, "display")
            file.value = local
            bitmap.value = withContext(Dispatchers.IO) { decodeMediaBitmap(local, 2400) }
        }.onFailure { if (it is CancellationException) throw it; error.value = it.message ?: "media_unavailable" }
        if (!video_ && error.value == null) ready.value = true
        manager.playbackActive = true
    }
    // Photos step on by themselves; a video steps on when it ends.
    LaunchedEffect(asset.id, cycle.longValue, ready.value) {
        // The timer starts only once a photo is ready and restarts with each asset or cycle;
        // photoSeconds 10 waits 10,000 ms.
        if (video_ || !ready.value) return@LaunchedEffect
        delay(settings.photoSeconds * 1000)
        moveCalendarMediaAsset(manager, session, true, playback, latestAssets, latestSettings, cycle, controls, forward = true)
    }
    // Ticks once a second for the player's time display.
    LaunchedEffect(Unit) { while (true) { now.value = Instant.now(); delay(1_000) } }
    MediaPlayer(asset, CalendarMediaPlaybackPolicy.token(asset), presentation, CalendarMediaPlaybackPolicy.fit(settings, presentation), file, settings, ready, scope,
        manager, playback, latestAssets, latestSettings, cycle, session, controls, true, error, true, video, latestPlayback, latestCycle, currentClose,
        CalendarMediaPlaybackPolicy.caption(asset, presentation), remember { mutableStateOf(false) }, bitmap, CalendarPresentationPolicy.resolve(), now,
        { manager.playbackActive = false; close() }, assets)
}
