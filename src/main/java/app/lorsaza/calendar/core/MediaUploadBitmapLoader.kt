/*
 * Builds a small preview bitmap for an upload, returning null if any step throws.
 */
package app.lorsaza.calendar.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlin.math.max

internal suspend fun loadMediaUploadBitmap(context: Context, uri: Uri, mime: String): Bitmap? = runCatching {
    // A video yields its nearest sync frame to the start, scaled within 320 by 320, and finally
    // releases the retriever even if setDataSource fails.
    if (mime.startsWith("video/")) {
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, uri)
                getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 320)
            } finally {
                release()
            }
        }
    } else {
        ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.contentResolver, uri),
        ) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // The sample size is the larger side divided by 640, at least 1; for example,
            // 4000x3000 gives 6.
            decoder.setTargetSampleSize(
                (max(info.size.width, info.size.height) / 640).coerceAtLeast(1),
            )
        }
    }
}.getOrNull()
