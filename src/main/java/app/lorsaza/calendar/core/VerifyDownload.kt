/*
 * Checks a finished download first by size and then by checksum. On failure it deletes both the
 * temporary file and the marker, then throws.
 */
package app.lorsaza.calendar.core

import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class VerifyDownload(
    private val temporary: File,
    private val expected: Long,
    private val checksum: String,
    private val marker: File,
    private val manager: CalendarMediaManager
) {
    suspend operator fun invoke() {
        // Captured here so the hashing callback can call ensureActive on it and stop when the
        // coroutine is cancelled.
        val context = currentCoroutineContext()
        // The && short-circuits, so a wrong length fails without hashing the file at all.
        val valid = temporary.length() == expected &&
            CalendarMediaPolicy.hash(temporary) {
                manager.check()
                context.ensureActive()
            } == checksum
        if (!valid) {
            temporary.delete()
            marker.delete()
            throw IllegalStateException("File verification failed.")
        }
    }
}
