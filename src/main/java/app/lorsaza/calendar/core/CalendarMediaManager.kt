/*
 * The photo and video library of one identity (a signed-in user in one household, or a paired
 * display). CalendarModel.media holds one per identity; a new identity gets a new manager, and
 * sign-out wipes the old one with clearAll. Everything the screens read is Compose state.
 * Phone: uploads queue in disk.uploads and move on each tick (prepare -> begin -> parts -> complete
 * -> send); lists of delivery, trash and originals come from households/{h}/media/...
 * Display: each tick reads display/media/manifest, downloads the received assets into the cache
 * (checked by size and SHA-256), posts receipts and evicts beyond the cache budget.
 * Local files live under filesDir/media/<identity>: disk.json, playback.json, uploads/, cache/.
 */
package app.lorsaza.calendar.core

import android.content.Context
import android.net.Uri
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps one identity's media state as Compose state and runs the work behind it: tick takes the
 * mutex and, on a phone, walks the upload queue through preparation, part uploads, completion and
 * sending, while on a display it fetches the manifest, caches each received asset, posts a receipt
 * when an asset's status changes and drops cached files no longer selected. Persistent state lives
 * in disk, which update writes atomically to disk.json before publishing it, so open must load it
 * before tick or enqueue touch it. Every backend call goes through send, which runs check before
 * and after, so work started for one identity fails with ScopeChanged once clearAll or close runs
 * or the model switches identity.
 */
class CalendarMediaManager internal constructor(
    val app: Context,
    private val model: CalendarModel,
    val identity: String,
    val isDisplay: Boolean,
    private val householdId: String?,
) {
    /**
     * The model's own Json instance, so disk.json and backend replies decode with the same
     * configuration as the rest of the app.
     */
    val json: Json = model.json
    /**
     * A name-based UUID of the identity, so the same identity always maps to the same directory
     * and the raw identity text is not used as the path. An empty identity gives null, which makes
     * check throw, so such a manager never touches the disk or the network.
     */
    val root: File? = identity.takeIf { it.isNotEmpty() }
        ?.let { File(app.filesDir, "media/" + UUID.nameUUIDFromBytes(it.toByteArray())) }
    /**
     * Mirror of disk.json plus the playback map. In this class it is only ever replaced whole
     * (open, update, clearAll), never mutated in place.
     */
    var disk by mutableStateOf(CalendarMediaDisk())
    /**
     * Set by send: true after an IOException from the transport, false after any reply. Other
     * failures leave it unchanged.
     */
    var offline by mutableStateOf(false)
    var parentBusy by mutableStateOf(false)
    var parentError by mutableStateOf<String?>(null)
    var parentChallenge by mutableStateOf<ParentChallenge?>(null)
    var trash by mutableStateOf<MediaTrashPage?>(null)
    var originals by mutableStateOf<MediaOriginalPage?>(null)
    var delivery by mutableStateOf<List<MediaDeliveryItem>>(emptyList())
    var usage by mutableStateOf<MediaUsage?>(null)
    var history by mutableStateOf<MediaHistoryPage?>(null)
    var playbackSettings by mutableStateOf(defaultSettings)
    var playbackActive by mutableStateOf(false)
    var weather by mutableStateOf<WeatherForecast?>(null)
    val zone: String
        get() = model.state.value.snapshot?.household?.timeZone ?: ZoneId.systemDefault().id
    /**
     * True only while the parent grant has not expired and was issued for this manager's
     * household. A manager with no household (a display) never matches, because parentFamily must
     * also be non-null.
     */
    val parentUnlocked: Boolean
        get() = model.parentExpires > System.currentTimeMillis() && model.parentFamily != null && model.parentFamily == householdId

    /**
     * Remembers checksums of files written by cache so later cache hits can be checked; it is
     * cleared by clearAll.
     */
    internal val verifier = CalendarMediaFileVerifier()
    /**
     * Session id to the asset order a player is stepping through; loadAdjacent reads it to find
     * neighbours.
     */
    private val ordered = mutableMapOf<String, List<CalendarRecord>>()
    /**
     * Serialises a tick pass with the queue edits made by enqueue, resume and cancel, and guards
     * open's one-time load. kotlinx Mutex is not reentrant, so nothing that already holds it may
     * call open or tick.
     */
    private val lock = Mutex()
    private var opened = false
    /**
     * Volatile so that clearAll or close on one thread is seen by check in work running on
     * another.
     */
    @Volatile private var closed = false

    companion object {
        /**
         * Fallback settings before any manifest or draft: playback off, 300 s idle, 10 s per
         * photo, muted, and a cache budget of 1024 * 1024 * 1024 = 1,073,741,824 bytes.
         */
        val defaultSettings = MediaSettings(
            enabled = false, assetIds = emptyList(), idleSeconds = 300, photoSeconds = 10,
            cacheBytes = 1024L * 1024 * 1024, shuffle = false, muted = true,
        )
        /**
         * Serializer for playback.json, which maps a session id to its playback position and is
         * stored apart from disk.json.
         */
        private val playbackMap = MapSerializer(String.serializer(), CalendarMediaPlaybackState.serializer())
    }

    // ---- plumbing ----

    /** Throws once this manager is cleared or the model moved on to another identity. */
    fun check() {
        // Three ways to be out of scope: this manager was cleared or closed, it never had a root
        // (empty identity), or the model now serves another identity. Callers let ScopeChanged
        // propagate instead of recording it as a failure.
        if (closed || root == null || model.mediaIdentity() != identity) throw CalendarModel.ScopeChanged()
    }

    /** A relative media path, under display/media on a display and households/{h}/media otherwise. */
    suspend fun call(path: String, method: String = "GET", body: JsonElement? = null): JsonElement =
        send(CalendarAPIRequest("media", (if (isDisplay) "display/media/" else "households/$householdId/media/") + path, method,
            if (isDisplay) CalendarAccess.DISPLAY else CalendarAccess.USER, 200, body))

    /**
     * The check before the call avoids network work for a stale scope; the check after drops a
     * reply that arrives after sign-out or an identity switch, so it cannot be written into the
     * new identity's state.
     */
    private suspend fun send(request: CalendarAPIRequest): JsonElement {
        check()
        val reply = try {
            model.transport.send(request)
        } catch (error: IOException) {
            offline = true
            throw error
        }
        offline = false
        check()
        return reply
    }

    /**
     * Same as send, then decodes the reply; a decoding failure throws after offline has already
     * been reset.
     */
    private suspend fun <T> send(request: CalendarAPIRequest, serializer: KSerializer<T>): T =
        json.decodeFromJsonElement(serializer, send(request))

    /**
     * Throws ScopeChanged rather than a plain error, so a household-only call made on a manager
     * with no household aborts quietly, like a stale scope.
     */
    private val household: String get() = householdId ?: throw CalendarModel.ScopeChanged()

    /** Revalidates an asset against the latest records (and, on a display, the manifest). */
    suspend fun checkAsset(asset: CalendarRecord, variant: String): CalendarRecord {
        // Fails before any download if the asset was deleted or, on a display, is no longer in the
        // stored manifest; the message says "photo" only for the thumbnail variant.
        check()
        return CalendarMediaPolicy.currentAsset(asset, records(), disk.manifest, isDisplay)
            ?: throw IllegalStateException("This ${if (variant == "thumbnail") "photo" else "file"} is no longer available.")
    }

    private fun records(): List<CalendarRecord> = model.state.value.snapshot?.records.orEmpty()

    /** Loads the saved queue, drafts, cache list and playback positions once. */
    suspend fun open() {
        check()
        if (opened) return
        lock.withLock {
        if (opened) return
        val dir = checkNotNull(root)
        withContext(Dispatchers.IO) {
            // A missing or unreadable disk.json falls back to an empty disk instead of failing,
            // and an unreadable playback.json just leaves playback empty.
            var loaded = File(dir, "disk.json").takeIf { it.isFile }
                ?.let { runCatching { json.decodeFromString(CalendarMediaDisk.serializer(), it.readText()) }.getOrNull() }
                ?: CalendarMediaDisk()
            File(dir, "playback.json").takeIf { it.isFile }
                ?.let { runCatching { json.decodeFromString(playbackMap, it.readText()) }.getOrNull() }
                ?.let { loaded = loaded.copy(playback = it) }
            // Checked again after the slow reads so a manager cleared meanwhile does not
            // repopulate its state.
            check()
            disk = loaded
            // Settings precedence: defaults, then the stored manifest, then a local unsaved draft
            // under "settings:local", which wins when it decodes.
            loaded.manifest?.let { playbackSettings = it.settings }
            (loaded.drafts["settings:local"])?.let { draft ->
                runCatching { json.decodeFromJsonElement(MediaSettings.serializer(), draft) }.getOrNull()?.let { playbackSettings = it }
            }
        }
        // Set only after loading succeeds, so a ScopeChanged thrown above leaves it false and a
        // later open retries.
        opened = true
        }
    }

    /**
     * Builds the next disk from the current one, writes it with playback emptied (playback lives
     * in playback.json), syncs it to storage and renames it over disk.json. A crash therefore
     * leaves either the old or the new file, never a partial one, and memory changes only after
     * the rename succeeds. It blocks on file I/O on the caller's thread and takes no lock itself.
     */
    private fun update(change: (CalendarMediaDisk) -> CalendarMediaDisk) {
        check()
        val next = change(disk)
        val dir = checkNotNull(root)
        dir.mkdirs()
        val temp = File(dir, "disk.tmp")
        temp.outputStream().use {
            it.write(json.encodeToString(CalendarMediaDisk.serializer(), next.copy(playback = emptyMap())).toByteArray())
            it.fd.sync()
        }
        Files.move(temp.toPath(), File(dir, "disk.json").toPath(), StandardCopyOption.ATOMIC_MOVE)
        disk = next
    }

    /**
     * Replaces the upload with the matching id; an unknown id leaves the list as it was but still
     * rewrites disk.json.
     */
    private fun task(id: String, change: (CalendarMediaUpload) -> CalendarMediaUpload) =
        update { it.copy(uploads = it.uploads.map { task -> if (task.id == id) change(task) else task }) }

    /** One pass of background work: the upload queue on a phone, the manifest and cache on a display. */
    suspend fun tick(snapshot: Snapshot?) {
        // Called before taking the lock because open takes the same non-reentrant mutex itself.
        open()
        lock.withLock {
            if (isDisplay) syncDisplay(snapshot) else runUploads(snapshot)
        }
    }

    /** Sign-out: forgets everything this identity kept on the device. */
    suspend fun clearAll() {
        // Set first so in-flight sends fail their check and cannot write again into the directory
        // being deleted.
        closed = true
        verifier.clear()
        withContext(Dispatchers.IO) { root?.deleteRecursively() }
        disk = CalendarMediaDisk()
        trash = null
        originals = null
        delivery = emptyList()
    }

    // ---- uploads ----

    /** Queues picked files (in picking order) for upload, optionally into an album and onto screens. */
    suspend fun enqueue(uris: List<Uri>, deviceIds: List<String>, albumId: String?) {
        open()
        // Built outside the lock, so preparing the task list does not hold up a running tick.
        val tasks = BuildUploadTasks(uris, deviceIds, UUID.randomUUID().toString(), albumId, Instant.now().toString(), this)()
        lock.withLock { update { it.copy(uploads = it.uploads + tasks) } }
        // Runs a pass at once; tick takes the lock only after enqueue has released it.
        tick(model.state.value.snapshot)
    }

    /**
     * Iterates the uploads as they were when the pass started; task() replaces disk, so each step
     * keeps its own copy in task. Cancellation and ScopeChanged end the pass; a storage-full
     * IOException fails just this upload; any other IOException ends the pass and leaves the rest
     * for the next tick; any other exception fails this upload and the pass moves on. Uploads in
     * "failed" or "uploaded" state are skipped.
     */
    private suspend fun runUploads(snapshot: Snapshot?) {
        val dir = checkNotNull(root)
        var uploaded = false
        for (item in disk.uploads) {
            val file = File(dir, "uploads/${item.id}")
            try {
                var task = item
                if (task.state == "preparing") {
                    File(dir, "uploads").mkdirs()
                    task = withContext(Dispatchers.IO) {
                        coroutineScope { prepareUpload(task, this@CalendarMediaManager, File(dir, "uploads/${task.id}.tmp"), file) }
                    }
                    // Persists the prepared task so a restart does not prepare the file again.
                    task(task.id) { task }
                }
                if (task.state == "queued" || task.state == "uploading") {
                    upload(task, file)
                    uploaded = true
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: IOException) {
                if (!error.isStorageFull()) throw error
                task(item.id) { it.copy(state = "failed", error = "storage_full") }
            } catch (error: CalendarModel.ScopeChanged) {
                throw error
            } catch (error: Exception) {
                task(item.id) { it.copy(state = "failed", error = error.message ?: "upload_failed") }
            }
        }
        // A finished upload gives way to its asset once the library holds it.
        val known = snapshot?.records.orEmpty().mapTo(mutableSetOf()) { it.id }
        // Checked first so disk.json is rewritten only when some finished upload can actually be
        // dropped.
        if (disk.uploads.any { it.state == "uploaded" && it.id in known }) {
            update { it.copy(uploads = it.uploads.filterNot { task -> task.state == "uploaded" && task.id in known }) }
        }
        // Refreshes only if at least one upload ran this pass, so the snapshot learns of new
        // assets and a later pass can drop their finished tasks.
        if (uploaded) model.refresh()
    }

    private suspend fun upload(task: CalendarMediaUpload, file: File) {
        val h = household
        // Begin reports the bytes and parts the backend already holds, so a resumed task skips
        // finished parts.
        var status = send(CalendarRequests.mediaBegin(h, MediaUploadBegin(task.begin, task.id, task.filename, task.mime, task.bytes, task.checksum, task.albumId)), MediaUploadStatus.serializer())
        task(task.id) { it.copy(state = "uploading", uploaded = status.uploadedBytes, error = null) }
        // Ceiling division: 10,000,000 bytes with 4,194,304-byte chunks gives 14,194,303 /
        // 4,194,304 = 3 parts, and part 3 starts at 8,388,608. A zero-byte file gives 0 parts and
        // an empty loop.
        val parts = (task.bytes + status.chunkBytes - 1) / status.chunkBytes
        for (number in 1..parts) {
            if (status.parts.any { it.partNumber == number }) continue
            val target = send(CalendarRequests.mediaPartTarget(h, task.id, MediaPartRequest(number)), MediaPartTarget.serializer())
            val bytes = withContext(Dispatchers.IO) {
                RandomAccessFile(file, "r").use { input ->
                    input.seek((number - 1) * status.chunkBytes)
                    // The part size comes from the backend's target; readFully throws
                    // EOFException, an IOException, if the file ends before that many bytes.
                    ByteArray(target.bytes.toInt()).also(input::readFully)
                }
            }
            transfer(target.method, target.url, target.authorizationRequired, bytes)
            // Reads it.uploaded from the latest stored task, so progress adds up across parts.
            task(task.id) { it.copy(uploaded = it.uploaded + target.bytes) }
        }
        // Asks again before completing, so a missing part fails the task with upload_incomplete
        // instead of completing a short file.
        status = send(CalendarRequests.mediaUploadStatus(h, task.id), MediaUploadStatus.serializer())
        if (status.uploadedBytes != task.bytes) throw IllegalStateException("upload_incomplete")
        send(CalendarRequests.mediaComplete(h, task.id, MediaCompleteBody(task.complete)), MediaUploadStatus.serializer())
        // The sent flag keeps a task that was already sent from being sent again.
        if (task.deviceIds.isNotEmpty() && !task.sent) {
            send(CalendarRequests.mediaSend(h, MediaSendBody(task.sendRequest, task.batchId, task.batchIndex.toLong(), listOf(task.id), task.deviceIds)), MediaSendResult.serializer())
        }
        task(task.id) { it.copy(state = "uploaded", sent = true, uploaded = task.bytes) }
        // The local copy is kept until every backend step has succeeded, so a failure above can
        // resume from it.
        file.delete()
    }

    /**
     * A display signs with its device token, a phone with the session access token; null means no
     * Authorization header.
     */
    private fun bearer(): String? = if (isDisplay) model.deviceToken else model.session?.accessToken

    /** Sends one part straight to the storage URL the backend handed out. */
    private suspend fun transfer(method: String, url: String, authorize: Boolean, bytes: ByteArray) = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).method(method, bytes.toRequestBody("application/octet-stream".toMediaType()))
            .apply { if (authorize) bearer()?.let { header("Authorization", "Bearer $it") } }.build()
        model.client.newCall(request).execute().use { if (!it.isSuccessful) throw IOException("upload_failed ${it.code}") }
    }

    suspend fun resume(uploadId: String) {
        lock.withLock {
            // An empty checksum means preparation never finished, so the task starts over from
            // "preparing"; otherwise it goes back to "queued" and resumes its parts.
            task(uploadId) { it.copy(state = if (it.checksum.isEmpty()) "preparing" else "queued", error = null) }
        }
        tick(model.state.value.snapshot)
    }

    suspend fun cancel(uploadId: String) {
        lock.withLock {
            val task = disk.uploads.firstOrNull { it.id == uploadId } ?: return
            // The backend is told only once the upload has begun; its failure is ignored so the
            // local removal below still happens.
            if (task.state == "uploading" || task.state == "uploaded") runCatching { send(CalendarRequests.mediaDeleteAsset(household, uploadId, MediaMutationBody(task.cancel, 0))) }
            File(checkNotNull(root), "uploads/$uploadId").delete()
            update { it.copy(uploads = it.uploads.filterNot { upload -> upload.id == uploadId }) }
        }
    }

    // ---- assets, albums and downloads ----

    suspend fun delete(record: CalendarRecord, requestId: String) {
        // The record's revision goes with the delete, so the backend can refuse a stale one.
        send(CalendarRequests.mediaDeleteAsset(household, record.id, MediaMutationBody(requestId, record.revision)))
        model.refresh()
    }

    suspend fun metadata(asset: CalendarRecord, title: String, description: String, requestId: String): CalendarRecord =
        send(CalendarRequests.mediaUpdateAsset(household, asset.id, MediaAssetUpdateBody(requestId, asset.revision, title, description)), CalendarRecord.serializer())
            .also { model.refresh() }

    /** The details screen sends only what changed; the unchanged field keeps the asset's value. */
    suspend fun updateMediaMetadata(assetId: String, baseRevision: Long, requestId: String, title: String?, description: String?): CalendarRecord {
        // first throws NoSuchElementException when the asset is not in the current snapshot.
        val asset = records().first { it.id == assetId }
        // baseRevision replaces the record's own revision so the conflict check uses the revision
        // the screen was editing, and a null field falls back to the asset's current title or
        // description (empty when none).
        return metadata(asset.copy(revision = baseRevision), title ?: asset.photoTitle(),
            description ?: asset.data["description"]?.jsonPrimitive?.contentOrNull.orEmpty(), requestId)
    }

    suspend fun album(id: String, title: String, assetIds: List<String>, expectedRevision: Long, requestId: String, coverAssetId: String? = null): CalendarRecord =
        send(CalendarRequests.mediaSaveAlbum(household, MediaAlbumMutation(id, requestId, expectedRevision, MediaAlbumInput(title, assetIds, coverAssetId))), CalendarRecord.serializer())
            .also { model.refresh() }

    /**
     * Keeps the album's cover only if that asset is still among assetIds; otherwise null goes as
     * the cover.
     */
    suspend fun replaceMediaAlbumItems(album: CalendarRecord, assetIds: List<String>) {
        album(album.id, album.photoTitle(), assetIds, album.revision, UUID.randomUUID().toString(),
            album.data["coverAssetId"]?.jsonPrimitive?.contentOrNull?.takeIf { it in assetIds })
    }

    private fun downloadRequest(assetId: String, variant: String?) =
        if (isDisplay) CalendarRequests.displayMediaDownload(assetId, variant) else CalendarRequests.mediaDownload(household, assetId, variant)

    /** Fetches a download into [temporary]; the caller verifies it. */
    private suspend fun download(assetId: String, variant: String?, temporary: File): MediaDownload {
        val target = send(downloadRequest(assetId, variant), MediaDownload.serializer())
        withContext(Dispatchers.IO) {
            temporary.parentFile?.mkdirs()
            val request = Request.Builder().url(target.url)
                .apply { if (target.authorizationRequired) bearer()?.let { header("Authorization", "Bearer $it") } }.build()
            model.client.newCall(request).execute().use { reply ->
                if (!reply.isSuccessful) throw IOException("download_failed ${reply.code}")
                temporary.outputStream().use { out -> reply.body!!.byteStream().use { it.copyTo(out) } }
            }
        }
        return target
    }

    /** The local copy of one variant of an asset, downloaded and verified when missing or changed. */
    suspend fun cache(asset: CalendarRecord, variant: String): File {
        // Fails early for an asset that is no longer available, before checking or filling the
        // cache.
        checkAsset(asset, variant)
        val dir = File(checkNotNull(root), "cache")
        val file = File(dir, "${asset.id}.$variant")
        val entry = disk.cache.firstOrNull { it.id == asset.id && it.variant == variant }
        // A cache hit counts only if the file still matches the recorded size and checksum;
        // otherwise it is downloaded again.
        if (entry != null && withContext(Dispatchers.IO) { verifier.verify(file, entry.bytes, entry.checksum, ::check) }) {
            return file
        }
        val temporary = File(dir, "${asset.id}.$variant.tmp")
        val marker = File(dir, "${asset.id}.$variant.part")
        dir.mkdirs()
        // The .part marker exists for the whole download and verification; cleanTemporaryFiles
        // removes any marker or .tmp left by an interrupted run.
        marker.createNewFile()
        val target = try {
            download(asset.id, variant, temporary)
        } catch (error: Exception) {
            DeleteDownloadFiles(temporary, marker)()
            throw error
        }
        // Verification runs on the temporary file, so a bad download never replaces the cached
        // file.
        withContext(Dispatchers.IO) { VerifyDownload(temporary, target.bytes, target.checksum, marker, this@CalendarMediaManager)() }
        // Checked before the move so a manager cleared during the download does not write a file
        // into the deleted directory.
        check()
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
        marker.delete()
        verifier.remember(file, target.checksum)
        val used = System.currentTimeMillis()
        // Replaces any earlier entry for the same id and variant, stamped with the time of this
        // download.
        update { disk ->
            disk.copy(cache = disk.cache.filterNot { it.id == asset.id && it.variant == variant } +
                CalendarMediaCache(asset.id, variant, target.checksum, target.bytes, used))
        }
        // The fresh file is pinned under the key "<id>:<variant>", so making room never evicts
        // what was just fetched.
        evict(setOf("${asset.id}:$variant"))
        return file
    }

    private fun evict(pinned: Set<String>) {
        val dir = File(checkNotNull(root), "cache")
        // CalendarMediaPolicy.evictions picks the entries to drop against the current
        // playbackSettings.cacheBytes; files are deleted before the entries leave disk.
        val gone = CalendarMediaPolicy.evictions(disk.cache, playbackSettings.cacheBytes, pinned)
        if (gone.isEmpty()) return
        gone.forEach { File(dir, "${it.id}.${it.variant}").delete() }
        update { disk -> disk.copy(cache = disk.cache - gone.toSet()) }
    }

    /** Fetches the neighbours of [asset] in the playing order, so stepping on shows them at once. */
    suspend fun loadAdjacent(asset: CalendarRecord) {
        // Uses the first stored session list that holds the asset; if none does, nothing is
        // prefetched.
        val list = ordered.values.firstOrNull { list -> list.any { it.id == asset.id } } ?: return
        val index = list.indexOfFirst { it.id == asset.id }
        // Next then previous, one after the other; at either end of the list getOrNull drops the
        // missing side, and each failure is ignored.
        listOfNotNull(list.getOrNull(index + 1), list.getOrNull(index - 1)).forEach { runCatching { cache(it, "display") } }
    }

    /** Saves the verified original of [asset] to a document the user chose. */
    suspend fun original(asset: CalendarRecord, uri: Uri) {
        checkAsset(asset, "original")
        // The temporary file sits in root, outside cache/, so evict never counts it; finally
        // deletes it whether the copy succeeds or fails.
        val temporary = File(checkNotNull(root), "export-${UUID.randomUUID()}.tmp")
        try {
            val target = download(asset.id, "original", temporary)
            withContext(Dispatchers.IO) { copyOriginal(temporary, target, this@CalendarMediaManager, asset, uri) }
        } finally {
            temporary.delete()
        }
    }

    /**
     * Unlike original, there is no checkAsset call: archive items are exported by id straight from
     * the download target.
     */
    suspend fun exportOriginal(item: MediaOriginalItem, uri: Uri) {
        val temporary = File(checkNotNull(root), "export-${UUID.randomUUID()}.tmp")
        try {
            val target = download(item.id, "original", temporary)
            withContext(Dispatchers.IO) { ExportOriginalCopy(temporary, target, this@CalendarMediaManager, uri)() }
        } finally {
            temporary.delete()
        }
    }

    // ---- delivery and screens ----

    suspend fun send(assetIds: List<String>, deviceIds: List<String>, requestId: String, batchId: String): MediaSendResult =
        send(CalendarRequests.mediaSend(household, MediaSendBody(requestId, batchId, 0, assetIds, deviceIds)), MediaSendResult.serializer())

    suspend fun resendMediaDelivery(delivery: MediaDeliveryItem, asset: CalendarRecord) {
        // Fresh request and batch ids, so the backend treats this as a new send; info then reloads
        // the receipts.
        send(listOf(asset.id), listOf(delivery.deviceId), UUID.randomUUID().toString(), UUID.randomUUID().toString())
        info()
    }

    /** Delivery receipts, storage usage and play history. */
    suspend fun info() {
        // Three fetches in order; a failure stops the later ones and leaves their previous values.
        delivery = loadReceipts(this)
        usage = UsageFetch(this)()
        history = HistoryFetch(this, null)()
    }

    suspend fun refreshMediaDelivery() = info()

    suspend fun deliveryPage(cursor: String) {
        val page = send(CalendarRequests.mediaDeliveryPage(household, cursor), MediaDeliveryPage.serializer())
        // distinctBy keeps the first occurrence, so a row already loaded wins over the same device
        // and asset in the new page.
        delivery = (delivery + page.items).distinctBy { it.deviceId to it.assetId }
    }

    suspend fun manifest(deviceId: String): MediaManifest =
        send(CalendarRequests.mediaDeviceManifest(household, deviceId), MediaManifest.serializer())

    suspend fun loadDisplayManifest(delivery: MediaDeliveryItem): MediaManifest = manifest(delivery.deviceId)

    suspend fun withdraw(deviceId: String, assetId: String, expectedVersion: Long) {
        send(CalendarRequests.mediaWithdraw(household, deviceId, assetId, MediaWithdrawBody(UUID.randomUUID().toString(), expectedVersion)))
        info()
    }

    suspend fun presentation(deviceId: String, assetId: String, version: Long, fit: String, x: Double, y: Double, requestId: String, inherit: Boolean, caption: String?) {
        // With inherit true, true is sent and the caption dropped; with inherit false, inherit
        // goes as null and the caption is sent.
        send(CalendarRequests.mediaSetPresentation(household, deviceId, assetId,
            MediaPresentationBody(requestId, version, fit, x, y, inherit.takeIf { it }, caption?.takeIf { !inherit })))
    }

    /** A screen's photo settings (album or chosen photos, playback, storage). */
    suspend fun configure(deviceId: String, settings: MediaSettings, expectedVersion: Long): MediaDeviceSettingsResult =
        send(CalendarRequests.mediaConfigureDevice(household, deviceId, MediaDeviceSettingsBody(UUID.randomUUID().toString(), expectedVersion, settings)), MediaDeviceSettingsResult.serializer())

    /** The tile a screen shows for its photo settings; kept on this phone only. */
    suspend fun cover(deviceId: String, mediaId: String?) {
        // Stored only in disk.json on this phone; a null mediaId removes the screen's tile.
        update { it.copy(covers = if (mediaId == null) it.covers - deviceId else it.covers + (deviceId to mediaId)) }
    }

    // ---- archive ----

    suspend fun trashPage(cursor: String? = null) {
        val page = send(CalendarRequests.mediaTrash(household, cursor), MediaTrashPage.serializer())
        // No cursor replaces the list with the first page; a cursor appends the new items while
        // the other page fields come from the new page.
        trash = if (cursor == null) page else page.copy(items = trash?.items.orEmpty() + page.items)
    }

    suspend fun originalPage(cursor: String? = null) {
        val page = send(CalendarRequests.mediaOriginals(household, cursor), MediaOriginalPage.serializer())
        originals = if (cursor == null) page else page.copy(items = originals?.items.orEmpty() + page.items)
    }

    suspend fun restore(item: MediaTrashItem) {
        send(CalendarRequests.mediaRestore(household, item.id, MediaMutationBody(UUID.randomUUID().toString(), item.revision)))
        // Reloads the first trash page, then the records, so the restored asset shows up in the
        // library.
        trashPage()
        model.refresh()
    }

    suspend fun purge(item: MediaTrashItem) {
        send(CalendarRequests.mediaPurge(household, item.id, MediaMutationBody(UUID.randomUUID().toString(), item.revision)))
        trashPage()
    }

    suspend fun permanentlyDelete(item: MediaTrashItem) = purge(item)

    suspend fun purgeOriginal(item: MediaOriginalItem) {
        send(CalendarRequests.mediaOriginalDelete(household, item.id, MediaMutationBody(UUID.randomUUID().toString(), item.revision)))
        originalPage()
        model.refresh()
    }

    suspend fun permanentlyDeleteOriginal(item: MediaOriginalItem) = purgeOriginal(item)

    suspend fun setKeepOriginal(item: MediaOriginalItem, keep: Boolean) {
        send(CalendarRequests.mediaOriginalKeep(household, item.id, MediaOriginalKeepBody(UUID.randomUUID().toString(), item.revision, keep)))
        originalPage()
    }

    /**
     * Flips the item's current keep flag.
     */
    suspend fun keepOriginal(item: MediaOriginalItem) = setKeepOriginal(item, !item.keep)

    suspend fun retryOriginal(item: MediaOriginalItem) {
        send(CalendarRequests.mediaRetry(household, item.id, MediaMutationBody(UUID.randomUUID().toString(), item.revision)))
        originalPage()
    }

    // ---- parent unlock (screen settings) ----

    fun requestParentCode() = parent {
        parentChallenge = send(CalendarRequests.parentChallenge(household), ParentChallenge.serializer())
    }

    fun verifyParent(code: String) = parent {
        // Without a pending challenge the code is ignored.
        val challenge = parentChallenge ?: return@parent
        // A challenge answers once: after a failure the next code goes with a new one.
        val grant = try {
            send(CalendarRequests.parentVerify(household, ParentVerifyBody(challenge.id, code)), ParentGrant.serializer())
        } catch (error: CalendarAPIError) {
            // If this request fails too, its error replaces the verify error in parentError.
            parentChallenge = send(CalendarRequests.parentChallenge(household), ParentChallenge.serializer())
            throw error
        }
        model.parentFamily = household
        model.parentToken = grant.token
        // expiresAt is an ISO-8601 instant turned into epoch milliseconds, which parentUnlocked
        // compares against the current time.
        model.parentExpires = Instant.parse(grant.expiresAt).toEpochMilli()
        parentChallenge = null
    }

    /**
     * Fire-and-forget: a second request while one runs is dropped by the busy flag, the work runs
     * in the model's viewModelScope so it outlives the calling screen, errors go to parentError
     * for display, and busy always clears in finally.
     */
    private fun parent(work: suspend () -> Unit) {
        if (parentBusy) return
        parentBusy = true
        parentError = null
        model.viewModelScope.launch {
            try {
                work()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                parentError = error.message
            } finally {
                parentBusy = false
            }
        }
    }

    // ---- drafts and this display's settings ----

    suspend fun saveDraft(id: String, value: JsonObject?) {
        // A null value removes the draft; any other value replaces it under the same id.
        update { it.copy(drafts = if (value == null) it.drafts - id else it.drafts + (id to value)) }
    }

    /** Unsaved settings edits, under "local" or "device:{d}"; null drops them. */
    suspend fun saveEditingSettings(key: String, value: JsonObject?) = saveDraft("settings:$key", value)

    suspend fun configureLocal(settings: MediaSettings) {
        // Copies every setting except the asset list, which this call does not send.
        val patch = MediaSettingsPatch(settings.enabled, settings.idleSeconds, settings.photoSeconds, settings.cacheBytes,
            settings.shuffle, settings.muted, settings.fit, settings.background, settings.showCaptions, settings.volume,
            settings.newMemoriesFirst, settings.clockOverlay, settings.weatherOverlay)
        // The expected version is the stored manifest's, or 0 when no manifest has been saved yet.
        val result = send(CalendarRequests.displayMediaSettings(MediaLocalSettingsBody(UUID.randomUUID().toString(), disk.manifest?.version ?: 0, patch)),
            MediaDeviceSettingsResult.serializer())
        playbackSettings = result.settings
        // Storing the returned version keeps the next call's expected version current; without a
        // stored manifest only playbackSettings changes.
        disk.manifest?.let { manifest -> update { it.copy(manifest = manifest.copy(version = result.version, settings = result.settings)) } }
    }

    suspend fun discardLocalSettings() {
        saveEditingSettings("local", null)
        // Falls back to the stored manifest's settings, or the defaults when there is none.
        playbackSettings = disk.manifest?.settings ?: defaultSettings
    }

    suspend fun cleanTemporaryFiles() {
        val dir = root ?: return
        // Walks the whole identity directory, so it reaches leftovers under cache/ and uploads/
        // and export temporaries in root.
        withContext(Dispatchers.IO) { dir.walkTopDown().filter { it.isFile && (it.name.endsWith(".tmp") || it.name.endsWith(".part")) }.forEach { it.delete() } }
    }

    // ---- display ----

    private suspend fun syncDisplay(snapshot: Snapshot?) {
        // The manifest is stored before any download, so playable and checkAsset use the new
        // version even if this pass stops early.
        val manifest = send(CalendarRequests.displayMediaManifest(), MediaManifest.serializer())
        update { it.copy(manifest = manifest, appliedMediaVersion = manifest.version) }
        // A pending local draft keeps precedence over the manifest's settings.
        if (disk.drafts["settings:local"] == null) playbackSettings = manifest.settings
        val assets = CalendarMediaPolicy.receivedAssets(manifest, snapshot?.records.orEmpty())
        // Sizes come from each asset's "bytes" field, 0 when missing, checked against the
        // manifest's cache budget; rejected assets are never downloaded.
        val (selected, rejected, _) = CalendarMediaPolicy.offlineSelection(
            assets.map { it.id to (it.data["bytes"]?.jsonPrimitive?.longOrNull ?: 0L) }, manifest.settings.cacheBytes)
        for (asset in assets) {
            val status = if (asset.id in rejected) "skipped" else try {
                cache(asset, "display")
                "ready"
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: CalendarModel.ScopeChanged) {
                throw error
            } catch (error: Exception) {
                "failed"
            }
            // A receipt goes out only when the version or status changes: with "7:ready" already
            // stored for an asset, the same result at version 7 sends nothing.
            val key = "${manifest.version}:$status"
            if (disk.reported[asset.id] == key) continue
            val entry = disk.cache.firstOrNull { it.id == asset.id && it.variant == "display" }
            // The error field is empty for "ready" and repeats the status otherwise; size and
            // checksum come from the cached entry, 0 and null when none.
            send(CalendarRequests.displayMediaReceipt(MediaReceiptBody(UUID.randomUUID().toString(), asset.id, manifest.version, status,
                entry?.bytes ?: 0, entry?.checksum, if (status == "ready") "" else status)), MediaReceiptResult.serializer())
            // Stored only after the receipt succeeds, so a failed post is retried on the next
            // tick.
            update { it.copy(reported = it.reported + (asset.id to key)) }
        }
        // Assets no longer received leave the cache.
        val gone = disk.cache.filter { it.id !in selected }
        if (gone.isNotEmpty()) {
            gone.forEach { File(checkNotNull(root), "cache/${it.id}.${it.variant}").delete() }
            update { it.copy(cache = it.cache - gone.toSet()) }
        }
    }

    /** The assets ready to play on this display, in the manifest's order. */
    fun playable(snapshot: Snapshot?): List<CalendarRecord> {
        // Without a stored manifest nothing plays.
        val manifest = disk.manifest ?: return emptyList()
        val saved = disk.cache.filter { it.variant == "display" }.mapTo(mutableSetOf()) { it.id }
        // Only assets whose display variant is in the cache count, kept in the order
        // receivedAssets returns.
        return CalendarMediaPolicy.receivedAssets(manifest, snapshot?.records.orEmpty()).filter { it.id in saved }
    }

    // ---- playback ----

    fun savePlayback(sessionId: String, playback: CalendarMediaPlaybackState) =
        savePlayback(this, sessionId, playback)

    fun setOrderedBroadcastAssets(session: String, assets: List<CalendarRecord>) {
        // A later call for the same session replaces the earlier order.
        ordered[session] = assets
    }

    fun updateOrderedMediaAssets(session: String, assets: List<CalendarRecord>, boxIds: Set<String>) {
        // Replaces the session's order, as setOrderedBroadcastAssets does.
        ordered[session] = assets
    }

    internal fun close() {
        // Only stops further work through check; unlike clearAll it keeps the files and the state.
        closed = true
    }
}
