/*
 * Wraps one file as a suspend function that returns the bitmap decodeMediaBitmap produces for it,
 * passing 400 as the second argument.
 */
package app.lorsaza.calendar.core

import android.graphics.Bitmap

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class MediaThumbnailDecoder(private val file: File) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        return decodeMediaBitmap(file, 400)
    }
}
