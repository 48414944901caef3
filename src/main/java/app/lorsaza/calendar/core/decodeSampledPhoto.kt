/*
 * Two passes: the first reads only the image size, the second decodes with the chosen power-of-two
 * downsampling.
 */
package app.lorsaza.calendar.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

suspend fun decodeSampledPhoto(file: File): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    // For example, a 5000 px side gives 5000, then 2500, then 1250, so sample ends at 4.
    val longest = maxOf(bounds.outWidth, bounds.outHeight)
    // Double the sample size until the longest side is at most 2400 px
    while (longest / sample > 2_400) sample *= 2
    return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
}
