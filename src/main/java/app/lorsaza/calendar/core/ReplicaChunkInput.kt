/*
 * Presents the blobs of successive cursor rows as one byte stream, moving the cursor forward only
 * once the current blob is used up; the cursor is never closed here.
 */
package app.lorsaza.calendar.core

import android.database.Cursor
import java.io.InputStream

/** Reads the blobs in column 0 of [rows] as one continuous stream. */
internal class ReplicaChunkInput(private val rows: Cursor) : InputStream() {
    private var bytes = ByteArray(0)
    private var position = 0

    private fun advance(): Boolean {
        if (position < bytes.size) return true
        // Returns false at the last row, so both reads report end of stream as -1.
        if (!rows.moveToNext()) return false
        bytes = rows.getBlob(0)
        position = 0
        return true
    }

    override fun read(): Int =
        if (!advance()) -1 else
            bytes[position++].toInt() and 0xff

    override fun read(target: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (!advance()) return -1
        // A bulk read never spans two rows: with a 10-byte blob at position 7, a request for 5
        // returns 3.
        val count = minOf(length, bytes.size - position)
        bytes.copyInto(target, offset, position, position + count)
        position += count
        return count
    }
}
