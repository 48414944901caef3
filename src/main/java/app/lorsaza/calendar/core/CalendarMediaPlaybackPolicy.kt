/*
 * Decides which calendar media asset to show and how much playback progress to keep as the asset
 * list changes. reconcile merges a new asset list into the previous CalendarMediaPlaybackState. It
 * uses id:checksum tokens to find assets that are new or changed, and queues those in priority.
 * start reconciles and can jump to a requested asset. move steps through the order that order
 * builds from the state's seed.
 */
package app.lorsaza.calendar.core

import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object CalendarMediaPlaybackPolicy {
    fun defaults() = MediaSettings(
        false,
        null,
        emptyList(),
        120,
        30,
        128L * 1024 * 1024,
        false,
        true,
    )

    /**
     * Clamps photoSeconds to 5..3600, so 2 becomes 5 and 7200 becomes 3600; a null volume becomes
     * 1.0 before it is clamped to 0.0..1.0.
     */
    fun normalize(settings: MediaSettings) = settings.copy(
        photoSeconds = settings.photoSeconds.coerceIn(5, 3600),
        fit = settings.fit ?: "contain",
        background = settings.background ?: "blur",
        showCaptions = settings.showCaptions ?: true,
        volume = (settings.volume ?: 1.0).coerceIn(0.0, 1.0),
        newMemoriesFirst = settings.newMemoriesFirst ?: true,
        clockOverlay = settings.clockOverlay ?: false,
        weatherOverlay = settings.weatherOverlay ?: false,
    )

    /**
     * If an asset's displayChecksum changes, its token changes too, so reconcile treats the asset
     * as unseen; a missing checksum gives "id:".
     */
    fun token(asset: CalendarRecord) = "${asset.id}:${asset.data["displayChecksum"]?.jsonPrimitive?.contentOrNull.orEmpty()}"

    fun reconcile(
        previous: CalendarMediaPlaybackState,
        assets: List<CalendarRecord>,
        newFirst: Boolean,
    ): CalendarMediaPlaybackState {
        val known = assets.map(::token)
        val ids = assets.mapTo(mutableSetOf(), CalendarRecord::id)
        // On the first call nothing counts as fresh, so the assets present at startup are only
        // recorded and never queued.
        val fresh = if (previous.initialized && newFirst) {
            assets.filter { token(it) !in previous.known }.map(CalendarRecord::id)
        } else emptyList()
        // Progress is kept only when the same asset is still present with the same checksum.
        // Otherwise playback falls back to the first asset and the elapsed time and position reset
        // to 0.
        val current = assets.firstOrNull { it.id == previous.assetId }
        val unchanged = current != null &&
            current.data["displayChecksum"]?.jsonPrimitive?.contentOrNull == previous.checksum
        // priority drops ids that are no longer in assets, appends fresh ones and removes
        // duplicates. The seed is fixed once initialized, which keeps the shuffle order stable
        // across reconciles.
        return previous.copy(
            assetId = current?.id ?: assets.firstOrNull()?.id,
            checksum = (current ?: assets.firstOrNull())?.data?.get("displayChecksum")?.jsonPrimitive?.contentOrNull,
            photoElapsed = if (unchanged) previous.photoElapsed else 0,
            videoPosition = if (unchanged) previous.videoPosition else 0,
            known = known,
            priority = if (newFirst) (previous.priority.filter { it in ids } + fresh).distinct() else emptyList(),
            initialized = true,
            seed = if (previous.initialized) previous.seed else UUID.randomUUID().hashCode(),
        )
    }

    /**
     * Sorting by id before shuffling makes the same seed give the same order, whatever order the
     * input arrives in.
     */
    fun order(assets: List<CalendarRecord>, shuffle: Boolean, seed: Int): List<CalendarRecord> =
        if (shuffle) assets.sortedBy(CalendarRecord::id).shuffled(Random(seed)) else assets

    fun start(
        previous: CalendarMediaPlaybackState,
        assets: List<CalendarRecord>,
        newFirst: Boolean,
        initialAssetId: String? = null,
        automatic: Boolean = false,
    ): CalendarMediaPlaybackState {
        val reconciled = reconcile(previous, assets, newFirst)
        if (initialAssetId != null) {
            // An unknown initialAssetId falls back to the first asset; with an empty list the
            // reconciled state is returned as is.
            val target = assets.firstOrNull { it.id == initialAssetId } ?: assets.firstOrNull() ?: return reconciled
            return reconciled.copy(
                assetId = target.id,
                checksum = target.data["displayChecksum"]?.jsonPrimitive?.contentOrNull,
                photoElapsed = 0,
                videoPosition = 0,
                ended = false,
            )
        }
        // A non-automatic start without a target keeps the previous ended flag.
        if (automatic) return reconciled.copy(ended = false)
        return reconciled
    }

    fun move(state: CalendarMediaPlaybackState, assets: List<CalendarRecord>, forward: Boolean, shuffle: Boolean): CalendarMediaPlaybackState {
        if (assets.isEmpty()) return state
        val ordered = order(assets, shuffle, state.seed)
        // If the current asset is not in the list, -1 is coerced to 0, so moving forward lands on
        // ordered[1].
        val index = ordered.indexOfFirst { it.id == state.assetId }.coerceAtLeast(0)
        // The target is removed from priority below, so each queued asset jumps the order only
        // once.
        val target = if (forward) {
            // Prioritized assets are shown before continuing in playback order.
            state.priority.firstOrNull { it != state.assetId }?.let { id -> assets.firstOrNull { it.id == id } }
                ?: ordered[(index + 1) % ordered.size]
        } else {
            // Moving backward ignores priority; adding size keeps the index non-negative, so index
            // 0 of 3 gives 2.
            ordered[(index - 1 + ordered.size) % ordered.size]
        }
        return state.copy(
            assetId = target.id,
            checksum = target.data["displayChecksum"]?.jsonPrimitive?.contentOrNull,
            photoElapsed = 0,
            videoPosition = 0,
            priority = state.priority - target.id,
        )
    }

    /**
     * A captionOverride wins even when it is empty.
     */
    fun caption(asset: CalendarRecord, presentation: MediaAssetPresentation?): String =
        presentation?.captionOverride ?: asset.data["description"]?.jsonPrimitive?.contentOrNull.orEmpty()

    /**
     * A null useScreenDefault counts as false, so the presentation's own fit is used.
     */
    fun fit(settings: MediaSettings, presentation: MediaAssetPresentation?): String =
        if (presentation == null || presentation.useScreenDefault == true) settings.fit ?: "contain" else presentation.fit
}
