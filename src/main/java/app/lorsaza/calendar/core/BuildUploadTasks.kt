/*
 * Turns picked content URIs into upload records, one per URI and in the same order. Each record
 * starts from a placeholder in state "preparing", then takes the provider's display name and MIME
 * type. A failure while reading these gives a "failed" record instead of stopping the batch, but
 * cancellation still ends the whole build.
 */
package app.lorsaza.calendar.core

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class BuildUploadTasks(
    private val uris: List<Uri>,
    private val deviceIds: List<String>,
    private val batch: String,
    private val albumId: String?,
    private val createdAt: String,
    private val manager: CalendarMediaManager
) {
    suspend operator fun invoke(): List<CalendarMediaUpload> {
        return uris.mapIndexedTo(mutableListOf()) { index, uri ->
            currentCoroutineContext().ensureActive()
            val source = uri.toString()
            // The placeholder carries the list position as orderIndex and deviceIds with
            // duplicates dropped in first-seen order, e.g. ["a", "a", "b"] becomes ["a", "b"]. A
            // failed record keeps the name "Photo" and the zero size.
            val base = CalendarMediaUpload(
                filename = "Photo",
                mime = "application/octet-stream",
                bytes = 0,
                checksum = "",
                state = "preparing",
                batchId = batch,
                createdAt = createdAt,
                albumId = albumId,
                sourceUri = source,
                deviceIds = deviceIds.distinct(),
                batchIndex = index
            )
            try {
                // A missing persistable grant does not stop the upload.
                runCatching {
                    manager.app.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                var name = "Photo"
                val nameCursor = manager.app.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )
                // The cursor is closed by use; with no row or a null name, the name stays "Photo".
                nameCursor?.use { found ->
                    if (found.moveToFirst()) name = found.getString(0) ?: "Photo"
                }
                // If the provider reports no type, the generic binary type is used.
                val mime = manager.app.contentResolver.getType(uri)
                    ?: "application/octet-stream"
                base.copy(filename = name, mime = mime)
            } catch (error: CancellationException) {
                // On the JVM, coroutine cancellation uses this exception type, so it is rethrown
                // rather than turned into a failed record.
                throw error
            } catch (error: Exception) {
                // Any other error keeps the placeholder fields and records the message, or a
                // default text when the exception has none.
                base.copy(
                    state = "failed",
                    error = error.message ?: "Cannot open this file."
                )
            }
        }
    }
}
