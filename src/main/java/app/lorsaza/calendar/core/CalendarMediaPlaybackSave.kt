/*
 * Writes the whole playback map, with one key updated, to a temporary file and syncs it. It then
 * renames that file over playback.json and only afterwards updates the in-memory disk state.
 */
package app.lorsaza.calendar.core

import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

    /** Stores the playback state for a key and atomically replaces playback.json. */
    internal fun savePlayback(
        manager: CalendarMediaManager,
        key: String,
        value: CalendarMediaPlaybackState
    ) {
        manager.check()
        val next=manager.disk.playback+(key to value)
        val root=checkNotNull(manager.root);root.mkdirs();val temp=File(root,"playback.tmp")
        temp.outputStream().use { it.write(manager.json.encodeToString(
            MapSerializer(String.serializer(),CalendarMediaPlaybackState.serializer()),next
        ).toByteArray(Charsets.UTF_8));it.fd.sync() }
        // Updating manager.disk after the rename means a failed write leaves memory matching what
        // is on disk.
        manager.check();Files.move(temp.toPath(), root.resolve("playback.json").toPath(), StandardCopyOption.ATOMIC_MOVE)
        manager.disk=manager.disk.copy(playback=next)
    }
