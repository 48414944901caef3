/*
 * Deletes the temporary file and its marker, and reports only whether the marker deletion
 * succeeded.
 */
package app.lorsaza.calendar.core

import java.io.File

internal class DeleteDownloadFiles(
    private val temporary: File,
    private val marker: File
) {
    operator fun invoke(): Boolean {
        temporary.delete()
        return marker.delete()
    }
}
