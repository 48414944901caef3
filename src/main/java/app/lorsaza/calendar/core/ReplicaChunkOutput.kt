/*
 * Gathers written bytes in a 64 KiB buffer and passes each full buffer to append; close must be
 * called to deliver the final partial chunk.
 */
package app.lorsaza.calendar.core

import java.io.OutputStream

/** Buffers written bytes and hands them to [append] in chunks of up to 64 KiB. */
internal class ReplicaChunkOutput(
    private val append: (ByteArray) -> Unit,
) : OutputStream() {
    private val buffer = ByteArray(65536)
    private var used = 0

    override fun write(value: Int) {
        buffer[used++] = value.toByte()
        if (used == buffer.size) emit()
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        var start = offset
        val end = offset + length
        while (start < end) {
            // Copies only what fits: with 65000 used, 1000 bytes go in as 536, an emit, then 464.
            val count = minOf(end - start, buffer.size - used)
            val stop = start + count
            bytes.copyInto(buffer, used, start, stop)
            used += count
            if (used == buffer.size) emit()
            start = stop
        }
    }

    override fun close() {
        // Because emit resets used to zero, a second close does nothing.
        if (used > 0) emit()
    }

    private fun emit() {
        // A full buffer is handed over as is, while a partial one is trimmed to a copy of the used
        // bytes.
        val out = if (used == buffer.size) buffer else buffer.copyOf(used)
        append(out)
        used = 0
    }
}
