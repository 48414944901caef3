/*
 * Writes a JSON element's text form to a content URI on the IO dispatcher, raising an error when
 * no output stream opens.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

internal suspend fun CalendarModel.writeExportedAccount(uri: Uri, data: JsonElement) = withContext(Dispatchers.IO) {
    // Mode "wt" truncates the target, so shorter data leaves no old bytes behind.
    application.contentResolver.openOutputStream(uri, "wt")?.use {
        it.write(data.toString().toByteArray())
    } ?: error("The export file could not be opened.")
    Unit
}
