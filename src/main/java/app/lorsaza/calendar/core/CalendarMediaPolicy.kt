/*
 * Decides which calendar media records may be shown, played, cached or kept offline, and hashes
 * local files. currentAsset checks one record against the manifest and the local records, keeps
 * the higher revision, and rejects records that are deleted, belong to another household or are in
 * a removal state. receivedAssets orders the local records with gallery, then passes every
 * candidate through currentAsset. evictions and offlineSelection both apply a byte budget: the
 * first drops entries until the total fits, and the second admits entries in turn. All functions
 * are stateless.
 */
package app.lorsaza.calendar.core

import java.io.File
import java.time.Instant

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object CalendarMediaPolicy {
  fun currentAsset(requested: CalendarRecord, records: List<CalendarRecord>, manifest: MediaManifest?, display: Boolean): CalendarRecord? {
    val snapshot = records.firstOrNull { record ->
      record.id == requested.id && record.kind == "mediaAsset"
    }
    // When displaying, only ids listed by the manifest are allowed.
    if (display && manifest != null) {
      // When the manifest has libraryAssetIds, that list replaces the ids of its assets.
      val allowed = manifest.libraryAssetIds ?: manifest.assets.map { it.id }
      if (requested.id !in allowed) return null
    }
    val signed = if (display && manifest != null) {
      manifest.assets.firstOrNull {
        it.id == requested.id && it.kind == "mediaAsset"
      }
    } else null
    // The manifest copy wins only with a strictly greater revision, so on a tie the local snapshot
    // is kept.
    val latest = if (signed != null && (snapshot == null || signed.revision > snapshot.revision))
      signed else snapshot
    if (latest == null || latest.deleted || latest.householdId != requested.householdId)
      return null
    val state = latest.data["state"]?.jsonPrimitive?.contentOrNull
    // A missing state passes, and only the three listed states reject the record.
    return latest.takeIf { state !in listOf("trashed", "deleting", "deleted") }
  }
  fun receivedAssets(manifest: MediaManifest, records: List<CalendarRecord>, pinned: List<String> = emptyList()): List<CalendarRecord> {
    val allowed = (manifest.libraryAssetIds ?: manifest.assets.map(CalendarRecord::id)).toSet()
    // Local records go through gallery with no uploads, so they come back in batch order and are
    // appended after the manifest assets.
    val signedMedia = manifest.assets + gallery(
      emptyList(),
      records.filter { record -> record.kind == "mediaAsset" && record.id in allowed },
    ).mapNotNull(CalendarMediaTile::asset)
    // Pinned ids found in signedMedia move to the front, and distinctBy keeps the first copy of
    // each id.
    val byId = (pinned.mapNotNull { id -> signedMedia.firstOrNull { record -> record.id == id } } +
      signedMedia).distinctBy { record -> record.id }
    return byId
      .mapNotNull { record -> currentAsset(record, records, manifest, display = true) }
      .filter { record ->
        record.data["state"]?.jsonPrimitive?.contentOrNull == "ready"
      }
  }

  fun displayAssets(
    records: List<CalendarRecord>,
    manifestIds: Set<String>,
    deviceId: String?,
  ): List<CalendarRecord> = records.filter { record ->
    !record.deleted && record.kind == "mediaAsset" && (
      record.id in manifestIds ||
        (deviceId != null &&
          record.data["ownerDeviceId"]?.jsonPrimitive?.contentOrNull == deviceId)
      )
  }

  fun playableAssets(
    assets: List<CalendarRecord>,
    savedIds: Set<String>,
    offline: Boolean,
  ): List<CalendarRecord> = assets.filter { record ->
    !record.deleted && record.data["state"]?.jsonPrimitive?.contentOrNull == "ready" &&
      (!offline || record.id in savedIds)
  }

  // Only the current id is pinned during playback.
  fun playbackPins(currentId: String): List<String> = listOf(currentId)

  fun gallery(uploads: List<CalendarMediaUpload>, assets: List<CalendarRecord>): List<CalendarMediaTile> {
    val activeIds = uploads.mapTo(mutableSetOf(), CalendarMediaUpload::id)
    val tiles = uploads.map { upload -> CalendarMediaTile(upload, assets.firstOrNull { it.id == upload.id }) } +
      assets.filter { it.id !in activeIds }.map { asset -> CalendarMediaTile(null, asset) }
    // A tile without a task always carries an asset, so the fallback to the asset id makes an
    // ungrouped asset its own group.
    fun group(tile: CalendarMediaTile) = tile.task?.batchId ?: tile.asset?.data?.get("uploadBatchId")?.jsonPrimitive?.contentOrNull ?: tile.asset!!.id
    fun stamp(tile: CalendarMediaTile) = tile.task?.createdAt ?: tile.asset?.data?.get("uploadBatchAt")?.jsonPrimitive?.contentOrNull ?: tile.asset?.data?.get("createdAt")?.jsonPrimitive?.contentOrNull ?: tile.asset!!.updatedAt
    // An unparseable timestamp counts as 0, which sorts its group after dated groups.
    fun millis(value: String) = runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
    fun index(tile: CalendarMediaTile) = tile.task?.batchIndex?.toLong() ?: tile.asset?.data?.get("uploadBatchIndex")?.jsonPrimitive?.longOrNull ?: 0L
    // Groups are ordered by their newest stamp, newest first, with ties broken by group key.
    // Inside a group, tiles are ordered by batch index, then by id.
    return tiles
      .groupBy(::group)
      .values
      .sortedWith(
        compareByDescending<List<CalendarMediaTile>> { tiles -> tiles.maxOf { tile -> millis(stamp(tile)) } }
          .thenBy { tiles -> group(tiles.first()) },
      )
      .flatMap { tiles ->
        tiles.sortedWith(compareBy<CalendarMediaTile> { tile -> index(tile) }.thenBy { tile -> tile.task?.id ?: tile.asset!!.id })
      }
  }
  fun evictions(entries: List<CalendarMediaCache>, budget: Long, pinned: Set<String> = emptySet()): List<CalendarMediaCache> {
    // Entries are visited by ascending used value and evicted, skipping pinned keys, until the
    // total fits. For example, sizes 40, 30, 50 in sorted order (total 120) with a budget of 70
    // evict 40 (leaving 80) and 30 (leaving 50), then stop.
    var total = entries.fold(0L) { sum, entry -> sum + entry.bytes }
    return entries
      .sortedWith(compareBy<CalendarMediaCache> { it.used }.thenBy { "${it.id}:${it.variant}" })
      .filter { entry ->
        if (total <= budget || "${entry.id}:${entry.variant}" in pinned) {
          false
        } else {
          total -= entry.bytes; true
        }
      }
  }
  fun offlineSelection(
    entries: List<Pair<String, Long>>,
    budget: Long,
    pinned: List<String> = emptyList(),
  ): Triple<List<String>, List<String>, Long> {
    val byId = entries.toMap()
    // Pinned keys present in entries come first, and seen skips their later duplicates.
    val ordered = (pinned.mapNotNull { key -> byId[key]?.let { key to it } } + entries)
    val selected = mutableListOf<String>()
    val rejected = mutableListOf<String>()
    val seen = linkedSetOf<String>()
    var bytes = 0L
    ordered.forEach { (id, offered) ->
      if (!seen.add(id)) return@forEach
      // Entries of zero or negative size are rejected. For example, with a budget of 100, a=60 is
      // selected, b=50 is rejected because 110 exceeds 100, and c=30 is selected, for 90 bytes in
      // total.
      if (offered > 0 && bytes + offered <= budget) {
        selected += id; bytes += offered
      } else {
        rejected += id
      }
    }
    return Triple(selected, rejected, bytes)
  }
  fun hash(file: File, check: () -> Unit = {}): String {
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(262_144)
      while (true) {
        // check runs before every read, so a caller can abort a long hash by throwing.
        check()
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Returns 64 lowercase hex characters.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
  }
  /**
   * Returns true if any of the three signals is set or authorization is missing.
   */
  fun exit(touch: Boolean, reminder: Boolean, sleeping: Boolean, authorized: Boolean) = touch || reminder || sleeping || !authorized
}
