/*
 * Shows one calendar photo or video full screen over a black background and moves between assets.
 * MediaPlayer stacks its layers in a single Box in drawing order: image, video view, tap catcher,
 * loading spinner, clock and weather panel, caption, then controls. All mutable state comes from
 * the caller as State holders. Every change of asset, from the skip buttons or from a video
 * ending, goes through moveCalendarMediaAsset. It persists a rotated asset list and a fresh
 * playback through the manager, then increments cycle. The new cycle value changes the video key
 * and the test tags, so a fresh view is built for the new asset.
 */
package app.lorsaza.calendar.core

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Full-screen media surface for calendar photos and videos.
 */

@Composable
internal fun MediaPlayer(
    asset: CalendarRecord,
    token: String,
    individual: MediaAssetPresentation?,
    fit: String,
    file: MutableState<File?>,
    effective: MediaSettings,
    ready: MutableState<Boolean>,
    scope: CoroutineScope,
    manager: CalendarMediaManager,
    playback: MutableState<CalendarMediaPlaybackState>,
    latestAssets: State<List<CalendarRecord>>,
    latestSettings: State<MediaSettings>,
    cycle: MutableLongState,
    session: String,
    controlsVisible: MutableState<Boolean>,
    automatic: Boolean,
    error: MutableState<String?>,
    running: Boolean,
    video: MutableState<CalendarVideoView?>,
    latestPlayback: State<CalendarMediaPlaybackState>,
    latestCycle: State<Long>,
    currentClose: State<() -> Unit>,
    caption: String,
    captionOpen: MutableState<Boolean>,
    bitmap: MutableState<Bitmap?>,
    resolved: CalendarPresentationPolicy.Resolved,
    nowState: MutableState<Instant>,
    onClose: () -> Unit,
    assets: List<CalendarRecord>,
) {
    // If the record has no "kind" entry, kind is null, so the asset gets no video view and the
    // status label treats it as a photo.
    val kind = asset.data["kind"]?.jsonPrimitive?.content
    // Later children draw above earlier ones and receive taps first, so the tap-catching Box sits
    // above the media but below the overlays and controls.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("calendar-media-player"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The bitmap layer is drawn whenever a bitmap is present, whatever the kind; for a video,
        // the video view is drawn on top of it.
        bitmap.value?.let { image ->
            CalendarMediaImage(
                bitmap = image,
                description = asset.data["title"]?.jsonPrimitive?.contentOrNull ?: calendarText("Photo"),
                fit = fit,
                background = effective.background ?: "blur",
                focalX = (individual?.focalX ?: .5).toFloat(),
                focalY = (individual?.focalY ?: .5).toFloat(),
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("calendar.media.cycle.${cycle.value}"),
            )
        }
        // checkNotNull in the factory relies on this guard, since the factory only runs while
        // file.value is non-null.
        if (kind == "video" && file.value != null) {
            // A new view is created whenever the asset, cycle, presentation version or fit changes.
            key(token, cycle.value, individual?.version, fit) {
                // The cycle is captured when the view is created, so onRelease can tell whether
                // the player has since moved on to a new cycle.
                val cycleValue = cycle.value
                // The factory runs once per key; it starts at the saved videoPosition, marks ready
                // and preloads neighbours when playback is ready, and advances forward on end. Its
                // callbacks read assets and settings through State holders, so they see current
                // values rather than those from the first composition. Later recompositions only
                // reach update, which pushes running, muted and volume into the existing view.
                AndroidView(
                    factory = { context ->
                        CalendarVideoView(
                            context = context,
                            file = checkNotNull(file.value),
                            muted = effective.muted,
                            onReady = {
                                ready.value = true
                                scope.launch { manager.loadAdjacent(asset) }
                            },
                            onEnded = {
                                moveCalendarMediaAsset(
                                    manager = manager,
                                    session = session,
                                    broadcastTransition = automatic,
                                    playback = playback,
                                    latestAssets = latestAssets,
                                    latestSettings = latestSettings,
                                    cycle = cycle,
                                    controls = controlsVisible,
                                    forward = true,
                                )
                            },
                            onError = {
                                ready.value = false
                                error.value = "This video cannot play on this device."
                            },
                            fit = fit,
                            focalX = (individual?.focalX ?: .5).toFloat(),
                            focalY = (individual?.focalY ?: .5).toFloat(),
                            startPosition = playback.value.videoPosition,
                            volume = ((effective.volume ?: 1.0).toFloat()),
                            playWhenReady = running,
                        ).also { video.value = it }
                    },
                    onRelease = { view ->
                        val latest = latestPlayback.value
                        if (latest.assetId == asset.id && latestCycle.value == cycleValue) {
                            // The position is saved only if playback still points at this asset in
                            // the same cycle. A move saves videoPosition 0 and then increments
                            // cycle, so the old view released afterwards fails this check and
                            // cannot overwrite the reset with its stale position.
                            manager.savePlayback(session, latest.copy(videoPosition = view.position()))
                        }
                        view.close()
                        if (video.value == view) video.value = null
                    },
                    update = { view ->
                        view.control(
                            playWhenReady = running,
                            muted = effective.muted,
                            volume = (effective.volume ?: 1.0).toFloat(),
                        )
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("calendar.media.cycle.${cycle.value}"),
                )
            }
        }
        Box(
            Modifier
                .fillMaxSize()
                .clickable {
                    // In automatic mode any tap on the media closes the player through the latest
                    // close callback; otherwise a tap toggles the controls.
                    if (automatic) currentClose.value.invoke() else controlsVisible.value = !controlsVisible.value
                },
        )
        // The spinner shows only while the media is not ready and no error is set; an error hides
        // it and forces the controls panel to show instead.
        if (!ready.value && error.value == null) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
            )
        }
        // Both flags are nullable and compared with true, so null means the overlay stays off.
        if (effective.clockOverlay == true || effective.weatherOverlay == true) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(24.dp)
                    .background(Color.Black.copy(alpha = .45f), RoundedCornerShape(16.dp))
                    .padding(12.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // The clock is formatted from nowState, so it refreshes whenever the caller
                // updates that state, using the manager's zone and the resolved presentation
                // policy.
                if (effective.clockOverlay == true) {
                    Text(
                        text = CalendarPresentationPolicy.instant(nowState.value.toString(), manager.zone, resolved),
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // The weather text reads manager.weather during composition; when there is no
                // current reading, a fallback message is shown instead of hiding the panel.
                if (effective.weatherOverlay == true) {
                    val current = manager.weather?.current
                    if (current != null) {
                        // Celsius is converted to the resolved unit, then formatted for the
                        // locale. Only the exact unit "fahrenheit" gets °F; any other value is
                        // labelled °C.
                        Text(
                            "${CalendarPresentationPolicy.number(CalendarPresentationPolicy.temperature(current.temperatureC, resolved.values.temperatureUnit), resolved.locale)}${if (resolved.values.temperatureUnit == "fahrenheit") "°F" else "°C"}",
                            color = Color.White,
                        )
                        Text(calendarText(CalendarPresentationPolicy.weatherCondition(current.weatherCode)), color = Color.White)
                    } else {
                        Text(calendarText("Weather is unavailable. Try again when connected."), color = Color.White)
                    }
                }
            }
        }
        // A blank caption shows nothing even when captions are enabled, and tapping the caption
        // sets captionOpen for the caller to act on.
        if (effective.showCaptions == true && caption.isNotBlank()) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 24.dp, vertical = if (controlsVisible.value) 112.dp else 24.dp)
                    .widthIn(max = 860.dp)
                    .clickable { captionOpen.value = true },
                shape = RoundedCornerShape(14.dp),
                color = Color.Black.copy(alpha = .58f),
            ) {
                CalendarMediaCaption(caption)
            }
        }
        // An error keeps this panel and the control row visible even when the user has hidden the
        // controls, so Close and Retry stay reachable.
        if (controlsVisible.value || error.value != null) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(16.dp)
                    .background(Color.Black.copy(alpha = .55f), RoundedCornerShape(16.dp))
                    .padding(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                TextButton(
                    onClick = onClose,
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                ) { Text(calendarText("Close")) }
                // The status reads "playing" once ready is set, whatever the pause state.
                Text(
                    if (ready.value) calendarText(if (kind == "video") "Video playing" else "Photo playing") else calendarText("Opening saved media…"),
                    color = Color.White,
                )
                error.value?.let {
                    Text(calendarMediaError(it), color = Color.White)
                    // Retry clears ready, zeroes both saved positions and increments cycle. The
                    // new cycle changes the video key, so a new view starts from position 0.
                    TextButton(
                        onClick = {
                            ready.value = false
                            playback.value = playback.value.copy(photoElapsed = 0L, videoPosition = 0L)
                            cycle.value += 1L
                        },
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                        modifier = Modifier.testTag("calendar.media.retry"),
                    ) { Text(calendarText("Retry")) }
                }
            }
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(18.dp)
                    .background(Color.Black.copy(alpha = .6f), RoundedCornerShape(32.dp))
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = {
                        moveCalendarMediaAsset(manager, session, automatic, playback, latestAssets, latestSettings, cycle, controlsVisible, false)
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("calendar.media.previous"),
                ) { Icon(Icons.Rounded.SkipPrevious, null) }
                // The pause flag is flipped on a copy, which is stored in the local state and also
                // persisted for the session, so both agree.
                FilledTonalButton(
                    onClick = {
                        val current = playback.value.copy(paused = !playback.value.paused)
                        playback.value = current
                        manager.savePlayback(session, current)
                    },
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = CalendarDesign.primary,
                        contentColor = Color.White,
                    ),
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("calendar.media.pause"),
                ) {
                    val paused = playback.value.paused
                    Icon(
                        if (paused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
                        null,
                    )
                    Text(
                        calendarText(if (paused) "Resume" else "Pause"),
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
                TextButton(
                    onClick = {
                        moveCalendarMediaAsset(manager, session, automatic, playback, latestAssets, latestSettings, cycle, controlsVisible, true)
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("calendar.media.next"),
                ) { Icon(Icons.Rounded.SkipNext, null) }
                // The counter is one-based: the third of five assets shows "3 / 5". If the asset
                // is not in the list, indexOfFirst gives -1 and the counter reads "0 / n".
                Text("${assets.indexOfFirst { it.id == asset.id } + 1} / ${assets.size}", color = Color.White)
            }
        }
    }
}

/**
 * Advances or rewinds the session to a neighbouring asset and persists the result; it is called
 * from the skip buttons and from a video's end callback.
 */
internal fun moveCalendarMediaAsset(
    manager: CalendarMediaManager,
    session: String,
    broadcastTransition: Boolean,
    playback: MutableState<CalendarMediaPlaybackState>,
    latestAssets: State<List<CalendarRecord>>,
    latestSettings: State<MediaSettings>,
    cycle: MutableLongState,
    controls: MutableState<Boolean>,
    forward: Boolean,
) {
    // Values are read from State at call time, because this runs from long-lived callbacks that
    // could otherwise hold values from an earlier composition.
    val assets = latestAssets.value
    val settings = latestSettings.value
    val currentPlayback = playback.value
    // Broadcast transitions use their own stepping with only the asset list, current id, order and
    // direction. Manual steps also pass the current index and shuffle state. In both cases a
    // missing order defaults to "sequential".
    val step = if (broadcastTransition) {
        calendarBroadcastAssetStep(assets, currentPlayback.assetId, if (settings.shuffle) "shuffle" else "sequential", forward)
    } else {
        // This branch runs only when broadcastTransition is false, so preserveCurrentBag is always
        // true here.
        calendarMediaAssetStep(
            assets = assets,
            order = if (settings.shuffle) "shuffle" else "sequential",
            currentId = currentPlayback.assetId,
            photoPosition = currentPlayback.assetIndex,
            forward = forward,
            more = currentPlayback.shuffleMore,
            preserveCurrentBag = !broadcastTransition,
        )
    }
    val target = step.index
    // In manual mode an index of -1 ends the run instead of moving. The shuffle-more flag is
    // cleared, playback is saved paused with the video rewound, controls are shown, and cycle is
    // left unchanged, so the current view stays.
    if (!broadcastTransition && target == -1) {
        currentPlayback.shuffleMore = false
        manager.savePlayback(session, currentPlayback.copy(paused = true, videoPosition = 0L))
        controls.value = true
        return
    }
    // The list is rotated so the target comes first: with assets [A, B, C, D] and target 2, next
    // is [C, D, A, B], and next.first() is C.
    val next = buildList {
        addAll(assets.subList(target, assets.size))
        addAll(assets.subList(0, target))
    }
    // The index moves by one in the chosen direction from the stored assetIndex, independent of
    // the step result. For example, 4 going back becomes 3.
    val nextIndex = currentPlayback.assetIndex + if (forward) 1 else -1
    // Broadcast moves replace the broadcast ordering; manual moves update the ordered assets
    // limited to the current playback's box.
    if (broadcastTransition) {
        manager.setOrderedBroadcastAssets(session, next)
    } else {
        manager.updateOrderedMediaAssets(session, next, boxIds = setOf(currentPlayback.boxId))
    }
    // The shuffle bag and more flag are changed in place on the object held in playback.value
    // before the copy is made and saved.
    currentPlayback.shuffleBag.clear()
    currentPlayback.shuffleBag += step.bag
    currentPlayback.shuffleMore = step.more
    // The new playback starts unpaused at the rotated list's first asset, with the video position
    // reset so the next asset starts from the beginning.
    manager.savePlayback(
        sessionId = session,
        playback = currentPlayback.copy(
            assetId = next.first().id,
            assetIndex = nextIndex,
            paused = false,
            videoPosition = 0L,
        ),
    )
    // Incrementing cycle last, after the playback is saved, changes the video key and makes the
    // old view's onRelease skip saving its position.
    cycle.value += 1L
}
