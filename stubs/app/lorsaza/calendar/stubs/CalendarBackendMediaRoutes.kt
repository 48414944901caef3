// Stand-in for the calendar backend's photo endpoints (households/{h}/media/... and display/media/...) and for the object storage its part targets and downloads point at (media-store/..., on the same host): keeps the real bytes, checks each upload's size and SHA-256, and links a phone's sends to a paired display's manifest.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.MediaAlbumMutation
import app.lorsaza.calendar.core.MediaAssetPresentation
import app.lorsaza.calendar.core.MediaAssetUpdateBody
import app.lorsaza.calendar.core.MediaCompleteBody
import app.lorsaza.calendar.core.MediaDeliveryItem
import app.lorsaza.calendar.core.MediaDeliveryPage
import app.lorsaza.calendar.core.MediaDeviceSettingsBody
import app.lorsaza.calendar.core.MediaDeviceSettingsResult
import app.lorsaza.calendar.core.MediaDownload
import app.lorsaza.calendar.core.MediaHistoryPage
import app.lorsaza.calendar.core.MediaLocalSettingsBody
import app.lorsaza.calendar.core.MediaManifest
import app.lorsaza.calendar.core.MediaMutationBody
import app.lorsaza.calendar.core.MediaOriginalItem
import app.lorsaza.calendar.core.MediaOriginalKeepBody
import app.lorsaza.calendar.core.MediaOriginalPage
import app.lorsaza.calendar.core.MediaPartReceipt
import app.lorsaza.calendar.core.MediaPartRequest
import app.lorsaza.calendar.core.MediaPartTarget
import app.lorsaza.calendar.core.MediaPresentationBody
import app.lorsaza.calendar.core.MediaReceiptBody
import app.lorsaza.calendar.core.MediaReceiptResult
import app.lorsaza.calendar.core.MediaSendBody
import app.lorsaza.calendar.core.MediaSendResult
import app.lorsaza.calendar.core.MediaSentItem
import app.lorsaza.calendar.core.MediaSentPage
import app.lorsaza.calendar.core.MediaTrashItem
import app.lorsaza.calendar.core.MediaTrashPage
import app.lorsaza.calendar.core.MediaUploadBegin
import app.lorsaza.calendar.core.MediaUploadStatus
import app.lorsaza.calendar.core.MediaUploadedPart
import app.lorsaza.calendar.core.MediaUsage
import app.lorsaza.calendar.core.MediaWithdrawBody
import app.lorsaza.calendar.stubs.CalendarBackendState.MediaScreen
import app.lorsaza.calendar.stubs.CalendarBackendState.MediaSend
import app.lorsaza.calendar.stubs.CalendarBackendState.MediaUpload
import java.security.MessageDigest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

private const val STORE = "https://www.calendar-service.example/media-store"
private val mediaTypes = listOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif", "video/mp4", "video/quicktime")

internal fun CalendarBackendRoutes.mediaRoutes(c: StandInCall): StandInReply? {
    // Object storage: parts come in with PUT, downloads go out as raw bytes.
    c.on("PUT", "media-store/*")?.let { (token) -> return storePart(token, c.raw) }
    c.on("GET", "media-store/*")?.let { (token) ->
        val asset = s.mediaTokens[token]?.removePrefix("asset/") ?: throw StandInError(404, "not_found", "No such file.")
        return StandInReply(200, "", mapOf("Content-Type" to "application/octet-stream"), s.mediaBytes[asset] ?: throw StandInError(404, "not_found", "No such file."))
    }
    if (c.segments.size > 2 && c.segments[0] == "households" && c.segments[2] == "media") return householdMedia(c, c.segments[1])
    if (c.segments.size > 1 && c.segments[0] == "display" && c.segments[1] == "media") return displayMedia(c)
    return null
}

private fun CalendarBackendRoutes.householdMedia(c: StandInCall, h: String): StandInReply? {
    s.role(h, user(c).id) ?: throw StandInError(403, "forbidden", "You are not a member of this household.")
    val p = "households/*/media"
    c.on("POST", "$p/uploads")?.let { return ok(MediaUploadStatus.serializer(), begin(h, body(c, MediaUploadBegin.serializer()))) }
    c.on("GET", "$p/uploads/*")?.let { (_, id) -> return ok(MediaUploadStatus.serializer(), status(upload(h, id))) }
    c.on("POST", "$p/uploads/*/part-target")?.let { (_, id) -> return ok(MediaPartTarget.serializer(), partTarget(upload(h, id), body(c, MediaPartRequest.serializer()).partNumber)) }
    c.on("POST", "$p/uploads/*/complete")?.let { (_, id) -> body(c, MediaCompleteBody.serializer()); return ok(MediaUploadStatus.serializer(), complete(upload(h, id))) }
    c.on("DELETE", "$p/assets/*")?.let { (_, id) ->
        body(c, MediaMutationBody.serializer())
        // An upload not yet complete is cancelled: its parts are dropped.
        s.mediaUploads[id]?.takeIf { !it.complete }?.let { upload -> s.mediaUploads.remove(id); return ok(MediaUploadStatus.serializer(), status(upload).copy(state = "cancelled")) }
        return record(mark(asset(h, id), "trashed", "trashedAt" to JsonPrimitive(s.now().toString())))
    }
    c.on("PATCH", "$p/assets/*")?.let { (_, id) ->
        val edit = body(c, MediaAssetUpdateBody.serializer())
        val asset = asset(h, id)
        revision(asset, edit.expectedRevision)
        return record(save(asset, "title" to JsonPrimitive(edit.title), "description" to JsonPrimitive(edit.description)))
    }
    c.on("POST", "$p/assets/*/retry")?.let { (_, id) -> return record(mark(asset(h, id), "ready")) }
    c.on("GET", "$p/assets/*/download")?.let { (_, id) -> return download(asset(h, id)) }
    c.on("POST", "$p/albums")?.let { return record(album(h, body(c, MediaAlbumMutation.serializer()))) }
    c.on("POST", "$p/sends")?.let { return ok(MediaSendResult.serializer(), send(h, user(c).id, body(c, MediaSendBody.serializer()))) }
    c.on("GET", "$p/delivery")?.let { return ok(ListSerializer(MediaDeliveryItem.serializer()), delivery(h)) }
    c.on("GET", "$p/delivery/page")?.let { return ok(MediaDeliveryPage.serializer(), MediaDeliveryPage(delivery(h).filter { c.query["deviceId"] == null || it.deviceId == c.query["deviceId"] })) }
    c.on("GET", "$p/sent")?.let { return ok(MediaSentPage.serializer(), MediaSentPage(sent(h, user(c).id))) }
    c.on("GET", "$p/history")?.let { return ok(MediaHistoryPage.serializer(), MediaHistoryPage(emptyList())) }
    c.on("GET", "$p/usage")?.let {
        return ok(MediaUsage.serializer(), MediaUsage(assets(h).sumOf { s.mediaBytes[it.id]?.size?.toLong() ?: 0 },
            s.mediaUploads.values.filter { it.householdId == h && !it.complete }.sumOf { it.begin.bytes }, s.mediaLimitBytes, "calendar"))
    }
    c.on("GET", "$p/devices/*")?.let { (_, d) -> return ok(MediaManifest.serializer(), manifest(screenDevice(h, d))) }
    c.on("POST", "$p/devices/*")?.let { (_, d) ->
        val edit = body(c, MediaDeviceSettingsBody.serializer())
        val device = screenDevice(h, d)
        val screen = screen(device)
        version(screen, edit.expectedVersion)
        screen.settings = edit.settings
        screen.version += 1
        return ok(MediaDeviceSettingsResult.serializer(), MediaDeviceSettingsResult(d, screen.version, screen.settings))
    }
    c.on("PUT", "$p/devices/*/assets/*")?.let { (_, d, a) ->
        val edit = body(c, MediaPresentationBody.serializer())
        val screen = screen(screenDevice(h, d))
        // A look is checked against its own version, 0 while the photo has none on this screen.
        if (edit.expectedVersion != (screen.presentations[a]?.version ?: 0L)) throw StandInError(409, "version_conflict", "This photo's look on the screen changed. Reload and try again.")
        screen.version += 1
        screen.presentations[a] = MediaAssetPresentation(a, screen.version, edit.fit, edit.focalX, edit.focalY, edit.useScreenDefault, edit.captionOverride)
        return ok(MediaManifest.serializer(), manifest(screenDevice(h, d)))
    }
    c.on("POST", "$p/devices/*/assets/*/withdraw")?.let { (_, d, a) ->
        val edit = body(c, MediaWithdrawBody.serializer())
        val device = screenDevice(h, d)
        val screen = screen(device)
        version(screen, edit.expectedVersion)
        screen.sent.remove(a)
        screen.presentations.remove(a)
        screen.version += 1
        deliver(device, a, screen.version, "withdrawn")
        return ok(MediaManifest.serializer(), manifest(device))
    }
    c.on("GET", "$p/trash")?.let {
        return ok(MediaTrashPage.serializer(), MediaTrashPage(assets(h, "trashed").map { asset ->
            MediaTrashItem(asset.id, text(asset, "filename"), text(asset, "title"), text(asset, "kind"), s.mediaBytes[asset.id]?.size?.toLong() ?: 0,
                text(asset, "trashedAt"), text(asset, "trashedAt"), asset.revision)
        }))
    }
    c.on("DELETE", "$p/trash/*")?.let { (_, id) -> body(c, MediaMutationBody.serializer()); return record(purge(asset(h, id))) }
    c.on("POST", "$p/trash/*/restore")?.let { (_, id) -> body(c, MediaMutationBody.serializer()); return record(mark(asset(h, id), "ready")) }
    c.on("GET", "$p/originals")?.let {
        val items = (assets(h) + assets(h, "trashed")).filter { s.mediaBytes.containsKey(it.id) }.map { asset ->
            val bytes = s.mediaBytes.getValue(asset.id).size.toLong()
            MediaOriginalItem(asset.id, text(asset, "filename"), text(asset, "mime"), text(asset, "state"), bytes, bytes, text(asset, "checksum"),
                s.mediaBytes.values.count { sha256(it) == text(asset, "checksum") }.toLong(), text(asset, "keep") == "true", asset.revision,
                canDownload = true, canRetry = text(asset, "state") == "failed")
        }
        return ok(MediaOriginalPage.serializer(), MediaOriginalPage(items, null, items.sumOf { it.bytes }, 0, s.mediaLimitBytes))
    }
    c.on("PATCH", "$p/originals/*")?.let { (_, id) ->
        val keep = body(c, MediaOriginalKeepBody.serializer())
        val asset = asset(h, id)
        revision(asset, keep.expectedRevision)
        return record(save(asset, "keep" to JsonPrimitive(keep.keep)))
    }
    c.on("DELETE", "$p/originals/*")?.let { (_, id) ->
        body(c, MediaMutationBody.serializer())
        val asset = asset(h, id)
        if (text(asset, "keep") == "true") throw StandInError(409, "original_kept", "This original is marked to keep.")
        return record(purge(asset))
    }
    return null
}

private fun CalendarBackendRoutes.displayMedia(c: StandInCall): StandInReply? {
    val device = device(c)
    c.on("GET", "display/media/manifest")?.let { return ok(MediaManifest.serializer(), manifest(device)) }
    c.on("GET", "display/media/assets/*/download")?.let { (id) ->
        val asset = manifest(device).assets.firstOrNull { it.id == id } ?: throw StandInError(404, "not_found", "This photo was not sent to this screen.")
        return download(asset)
    }
    c.on("POST", "display/media/receipts")?.let {
        val receipt = body(c, MediaReceiptBody.serializer())
        val stored = s.mediaBytes[receipt.assetId]
        // A "ready" receipt counts only when the display holds the stored bytes.
        val status = if (receipt.status == "ready" && (stored == null || receipt.checksum != sha256(stored))) "failed" else receipt.status
        deliver(device, receipt.assetId, receipt.manifestVersion, status)
        return ok(MediaReceiptResult.serializer(), MediaReceiptResult(status == receipt.status))
    }
    c.on("PATCH", "display/media/settings")?.let {
        val edit = body(c, MediaLocalSettingsBody.serializer())
        val screen = screen(device)
        version(screen, edit.expectedVersion)
        val patch = edit.settings
        val old = screen.settings
        screen.settings = old.copy(enabled = patch.enabled ?: old.enabled, idleSeconds = patch.idleSeconds ?: old.idleSeconds,
            photoSeconds = patch.photoSeconds ?: old.photoSeconds, cacheBytes = patch.cacheBytes ?: old.cacheBytes, shuffle = patch.shuffle ?: old.shuffle,
            muted = patch.muted ?: old.muted, fit = patch.fit ?: old.fit, background = patch.background ?: old.background,
            showCaptions = patch.showCaptions ?: old.showCaptions, volume = patch.volume ?: old.volume, newMemoriesFirst = patch.newMemoriesFirst ?: old.newMemoriesFirst,
            clockOverlay = patch.clockOverlay ?: old.clockOverlay, weatherOverlay = patch.weatherOverlay ?: old.weatherOverlay)
        screen.version += 1
        return ok(MediaDeviceSettingsResult.serializer(), MediaDeviceSettingsResult(device.id, screen.version, screen.settings))
    }
    return null
}

// ---- uploads and storage ----

private fun CalendarBackendRoutes.begin(h: String, body: MediaUploadBegin): MediaUploadStatus {
    s.mediaUploads[body.id]?.let { return status(it) }
    requireInput(body.mime in mediaTypes, "Choose JPEG, PNG, WebP, HEIC, MP4 or MOV.")
    requireInput(body.bytes > 0, "Choose a non-empty file.")
    if (body.bytes > s.mediaLimitBytes) throw StandInError(413, "file_too_large", "Files must be ${s.mediaLimitBytes / 1_048_576} MB or smaller.")
    requireInput(Regex("^[0-9a-f]{64}$").matches(body.checksum), "The checksum must be a SHA-256 in hex.")
    return status(MediaUpload(h, body).also { s.mediaUploads[body.id] = it })
}

private fun CalendarBackendRoutes.upload(h: String, id: String) =
    s.mediaUploads[id]?.takeIf { it.householdId == h } ?: throw StandInError(404, "not_found", "No such upload.")

private fun CalendarBackendRoutes.status(upload: MediaUpload) = MediaUploadStatus(
    upload.begin.id, if (upload.complete) "ready" else "uploading", upload.begin.filename, upload.begin.mime, upload.begin.bytes, upload.begin.checksum,
    s.mediaChunkBytes, upload.parts.values.sumOf { it.size.toLong() }, upload.parts.map { (n, bytes) -> MediaUploadedPart(n, bytes.size.toLong()) },
    "direct", null, s.records[upload.begin.id]?.revision ?: 0, upload.begin.albumId,
)

private fun CalendarBackendRoutes.partSize(upload: MediaUpload, number: Long): Long {
    val count = (upload.begin.bytes + s.mediaChunkBytes - 1) / s.mediaChunkBytes
    requireInput(number in 1..count, "Part $number is out of range.")
    return minOf(s.mediaChunkBytes, upload.begin.bytes - (number - 1) * s.mediaChunkBytes)
}

private fun CalendarBackendRoutes.partTarget(upload: MediaUpload, number: Long): MediaPartTarget {
    val bytes = partSize(upload, number)
    val token = s.newToken()
    s.mediaTokens[token] = "upload/${upload.begin.id}/$number"
    return MediaPartTarget(number, bytes, "$STORE/$token", "PUT", authorizationRequired = false)
}

private fun CalendarBackendRoutes.storePart(token: String, bytes: ByteArray): StandInReply {
    val (_, id, number) = s.mediaTokens.remove(token)?.split('/') ?: throw StandInError(403, "forbidden", "This upload link is not valid.")
    val upload = s.mediaUploads[id] ?: throw StandInError(404, "not_found", "No such upload.")
    requireInput(bytes.size.toLong() == partSize(upload, number.toLong()), "Part $number has the wrong size.")
    upload.parts[number.toLong()] = bytes
    return ok(MediaPartReceipt.serializer(), MediaPartReceipt(true, number.toLong()))
}

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Joins the parts; the file becomes an asset only when its size and SHA-256 match what begin announced. */
private fun CalendarBackendRoutes.complete(upload: MediaUpload): MediaUploadStatus {
    if (upload.complete) return status(upload)
    val bytes = upload.parts.values.fold(ByteArray(0)) { all, part -> all + part }
    if (bytes.size.toLong() != upload.begin.bytes) throw StandInError(409, "upload_incomplete", "Some parts are missing.")
    if (sha256(bytes) != upload.begin.checksum) throw StandInError(422, "checksum_mismatch", "The file changed while uploading.")
    upload.complete = true
    upload.parts.clear()
    val begin = upload.begin
    s.storeMedia(upload.householdId, begin.id, begin.filename, begin.mime, bytes, begin.checksum)
    begin.albumId?.let { id -> s.records[id]?.let { album -> save(album, "assetIds" to JsonArray((ids(album) + begin.id).distinct().map(::JsonPrimitive))) } }
    return status(upload)
}

private fun CalendarBackendRoutes.download(asset: CalendarRecord): StandInReply {
    val bytes = s.mediaBytes[asset.id] ?: throw StandInError(404, "not_found", "The original is no longer stored.")
    val token = s.newToken()
    s.mediaTokens[token] = "asset/${asset.id}"
    return ok(MediaDownload.serializer(), MediaDownload("$STORE/$token", bytes.size.toLong(), sha256(bytes), text(asset, "mime"), authorizationRequired = false))
}

// ---- records ----

private fun text(record: CalendarRecord, key: String) = record.data[key]?.jsonPrimitive?.contentOrNull.orEmpty()
private fun ids(record: CalendarRecord) = (record.data["assetIds"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()

private fun CalendarBackendRoutes.record(record: CalendarRecord) = ok(CalendarRecord.serializer(), record)

private fun CalendarBackendRoutes.assets(h: String, state: String = "ready") =
    s.records(h).filter { it.kind == "mediaAsset" && !it.deleted && text(it, "state") == state }

private fun CalendarBackendRoutes.asset(h: String, id: String) =
    s.records[id]?.takeIf { it.householdId == h && it.kind == "mediaAsset" && !it.deleted } ?: throw StandInError(404, "not_found", "This photo is no longer available.")

private fun revision(record: CalendarRecord, expected: Long) {
    if (expected != record.revision) throw StandInError(409, "revision_conflict", "This photo changed on another device. Reload and try again.")
}

private fun CalendarBackendRoutes.save(record: CalendarRecord, vararg changes: Pair<String, JsonElement>) =
    s.seedRecord(record.householdId, record.kind, JsonObject(record.data + changes), record.id)

private fun CalendarBackendRoutes.mark(record: CalendarRecord, state: String, vararg extra: Pair<String, JsonElement>) =
    save(record, "state" to JsonPrimitive(state), *extra)

private fun CalendarBackendRoutes.purge(asset: CalendarRecord): CalendarRecord {
    s.mediaBytes.remove(asset.id)
    s.mediaScreens.values.forEach { it.sent.remove(asset.id) }
    return s.deleteRecord(asset.id)
}

private fun CalendarBackendRoutes.album(h: String, edit: MediaAlbumMutation): CalendarRecord {
    val existing = s.records[edit.id]?.takeIf { !it.deleted }
    if (existing != null) {
        requireInput(existing.householdId == h && existing.kind == "mediaAlbum", "That id belongs to something else.")
        if (edit.expectedRevision != existing.revision) throw StandInError(409, "revision_conflict", "This album changed on another device. Reload and try again.")
    }
    requireInput(edit.data.title.isNotBlank(), "Name the album.")
    requireInput(edit.data.assetIds.all { id -> assets(h).any { it.id == id } }, "An album holds photos of this family only.")
    return s.seedRecord(h, "mediaAlbum", JsonObject(mapOf("title" to JsonPrimitive(edit.data.title),
        "assetIds" to JsonArray(edit.data.assetIds.map(::JsonPrimitive)), "coverAssetId" to JsonPrimitive(edit.data.coverAssetId))), edit.id)
}

// ---- screens ----

private fun CalendarBackendRoutes.screenDevice(h: String, d: String) =
    s.devices[d]?.takeIf { it.householdId == h } ?: throw StandInError(404, "not_found", "No such screen.")

private fun CalendarBackendRoutes.screen(device: CalendarBackendState.Device) = s.mediaScreen(device.id)

private fun version(screen: MediaScreen, expected: Long) {
    if (expected != screen.version) throw StandInError(409, "version_conflict", "This screen's photos changed. Reload and try again.")
}

/** What a screen shows: sent photos, then its album's and its chosen ones, while they are in the library. */
private fun CalendarBackendRoutes.manifest(device: CalendarBackendState.Device): MediaManifest {
    val screen = screen(device)
    val album = screen.settings.albumId?.let { s.records[it] }?.takeIf { !it.deleted }?.let(::ids).orEmpty()
    val ready = assets(device.householdId).associateBy { it.id }
    val ids = (screen.sent + album + screen.settings.assetIds).distinct().filter { it in ready }
    return MediaManifest(device.id, screen.version, screen.settings, ids.map(ready::getValue), ids, screen.presentations.values.toList())
}

private fun CalendarBackendRoutes.send(h: String, userId: String, body: MediaSendBody): MediaSendResult {
    requireInput(body.assetIds.isNotEmpty() && body.deviceIds.isNotEmpty(), "Choose photos and screens.")
    body.assetIds.forEach { asset(h, it) }
    body.deviceIds.forEach { d ->
        val device = screenDevice(h, d)
        val screen = screen(device)
        val fresh = body.assetIds.filter { it !in screen.sent }
        if (fresh.isNotEmpty()) { screen.sent += fresh; screen.version += 1 }
        body.assetIds.forEach { deliver(device, it, screen.version, "sent"); s.mediaSends += MediaSend(h, userId, body.requestId, it, d, s.now().toString()) }
    }
    return MediaSendResult(body.batchId, body.assetIds, body.deviceIds)
}

private fun CalendarBackendRoutes.deliver(device: CalendarBackendState.Device, assetId: String, version: Long, status: String) =
    s.mediaDeliver(device.id, assetId, version, status)

/** The user's sends, newest first, each with its screen's delivery state now. */
private fun CalendarBackendRoutes.sent(h: String, userId: String) = s.mediaSends.filter { it.householdId == h && it.userId == userId }.asReversed().map { send ->
    val delivery = s.mediaDeliveryOf(send.deviceId, send.assetId)
    MediaSentItem(send.requestId, send.assetId, s.records[send.assetId]?.let { text(it, "filename") }.orEmpty(), s.devices[send.deviceId]?.configuration?.name.orEmpty(),
        send.sentAt, delivery?.status ?: "sent", delivery?.errorCode.orEmpty(), send.deviceId)
}

private fun CalendarBackendRoutes.delivery(h: String) = s.mediaDelivery.values.filter { s.devices[it.deviceId]?.householdId == h }
