/*
 * Decodes the whole file at full resolution; null if undecodable.
 */
package app.lorsaza.calendar.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

suspend fun decodeCropPreview(file: File): Bitmap? {
    return BitmapFactory.decodeFile(file.path)
}
