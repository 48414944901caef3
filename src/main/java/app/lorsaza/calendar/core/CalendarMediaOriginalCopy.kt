/*
 * Checks a downloaded temporary file against the expected byte count and checksum, revalidates the
 * asset, then streams the file into the chosen destination Uri.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import java.io.File

    /** Verifies the downloaded original and copies it to the chosen destination. */
    internal suspend fun copyOriginal(
        temporary: File,
        target: MediaDownload,
        manager: CalendarMediaManager,
        asset: CalendarRecord,
        destination: Uri
    ) {
        // A length mismatch short-circuits the check, so the file is hashed only when the sizes
        // already agree.
        if(temporary.length()!=target.bytes||CalendarMediaPolicy.hash(temporary) {manager.check()}
            !=target.checksum
        ) throw IllegalArgumentException("File verification failed.")
        // Revalidate the asset right before the destination stream is opened.
        manager.checkAsset(asset,"original")
        // Mode "wt" opens the destination for writing and truncates any existing content.
        val output=manager.app.contentResolver.openOutputStream(destination,"wt")
            ?: error("Cannot save this file.")
        output.use { out->temporary.inputStream().use { input->val b=ByteArray(256*1024)
            while(true){manager.check();val n=input.read(b);if(n<0)break;out.write(b,0,n)}}}
    }
