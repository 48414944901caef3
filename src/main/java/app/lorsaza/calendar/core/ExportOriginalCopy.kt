/*
 * Copies a downloaded temporary file to a destination URI after checking its size and checksum
 * against the download record. Returns the number of bytes written.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import java.io.File
import java.io.FileInputStream

internal class ExportOriginalCopy(
    private val temporary: File,
    private val target: MediaDownload,
    private val manager: CalendarMediaManager,
    private val destination: Uri
) {
    suspend operator fun invoke(): Long {
        // A mismatch throws IllegalArgumentException and, unlike the download verification, leaves
        // the temporary file in place. The size test runs first, so a wrong length skips hashing.
        require(
            temporary.length() == target.bytes &&
                CalendarMediaPolicy.hash(temporary) { manager.check() } == target.checksum
        ) { "File verification failed." }
        manager.check()
        // Mode "wt" opens for writing and truncates, so a longer existing file keeps no trailing
        // bytes. A null stream becomes an error.
        val stream = manager.app.contentResolver.openOutputStream(destination, "wt")
            ?: error("Cannot save this file.")
        // Both streams are closed by use, and the byte count from copyTo is the result.
        return stream.use { output ->
            FileInputStream(temporary).use { input ->
                input.copyTo(output, DEFAULT_BUFFER_SIZE)
            }
        }
    }
}
