/*
 * Turns a picked content Uri into a queued upload. It resolves a display name and MIME type, then
 * rejects unsupported types. It copies the stream to a temporary file under a 512 MB cap, then
 * hashes the file and renames it to the output path.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

    /** Copies the picked file into local storage, checks its type and size, and returns the queued upload. */
    internal suspend fun CoroutineScope.prepareUpload(
        task: CalendarMediaUpload,
        manager: CalendarMediaManager,
        temporary: File,
        output: File
    ): CalendarMediaUpload {
        val uri=Uri.parse(task.sourceUri)
        // The display name is looked up only when the filename is "Photo". A missing row falls
        // back to that name.
        val filename=if(task.filename!="Photo") task.filename else manager.app.contentResolver.query(
            uri,arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),null,null,null)
            ?.use{if(it.moveToFirst())it.getString(0)else null} ?: task.filename
        // A generic type is replaced by the resolver's type, or else guessed from the extension:
        // "IMG.JPG" gives "image/jpeg". An unknown extension keeps the generic type, which the
        // allow-list below then rejects.
        val mime=if(task.mime=="application/octet-stream")manager.app.contentResolver.getType(uri)?:when(filename.substringAfterLast('.').lowercase()){
        "jpg","jpeg"->"image/jpeg"
        "png"->"image/png"
        "webp"->"image/webp"
        "heic"->"image/heic"
        "heif"->"image/heif"
        "mp4"->"video/mp4"
        "mov"->"video/quicktime"
        else->task.mime
        }else task.mime
        if(mime !in listOf(
                "image/jpeg","image/png","image/webp","image/heic",
                "image/heif","video/mp4","video/quicktime"
            ))throw IllegalArgumentException("Choose JPEG, PNG, WebP, HEIC, MP4 or MOV.")
        var size=0L
        manager.root!!.mkdirs()
        val input=manager.app.contentResolver.openInputStream(Uri.parse(task.sourceUri))
        ?: error("Cannot open this file.")
        input.use{FileOutputStream(temporary).use{stream->
        val buffer=ByteArray(256*1024)
        while(true){
        manager.check();currentCoroutineContext().ensureActive()
        val read=it.read(buffer);if(read<0)break
        // The cap is checked before writing, so a chunk that pushes the total past 536870912 bytes
        // is never written.
        size+=read;if(size>512L*1024*1024)throw IllegalArgumentException("Files must be 512 MB or smaller.")
        stream.write(buffer,0,read)}
        // Syncing forces the bytes to storage before the file is hashed and renamed.
        stream.fd.sync()}}
        if(size<=0L)throw IllegalArgumentException("Choose a non-empty file.")
        // Renaming only after hashing keeps partial copies out of the output path.
        val hash=CalendarMediaPolicy.hash(temporary){ manager.check() };manager.check();Files.move(temporary.toPath(),output.toPath(),StandardCopyOption.ATOMIC_MOVE)
        return task.copy(filename=filename,mime=mime,bytes=size,checksum=hash,state="queued",error=null)
    }
