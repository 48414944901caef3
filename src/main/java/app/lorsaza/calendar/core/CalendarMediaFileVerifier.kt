/*
 * Checks that a media file on disk still has the expected size and checksum. Each path's last
 * verified stamp and checksum are cached in a concurrent map, so unchanged files skip rehashing.
 * The check callback runs before and after verifying, and is also passed into hashing.
 */
package app.lorsaza.calendar.core

import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal class CalendarMediaFileVerifier(
	private val hashFile: (File, () -> Unit) -> String = { file, check -> 
		CalendarMediaPolicy.hash(file, check)
	}
) {
	private data class Verified(val stamp: CalendarMediaFileStamp, val checksum: String)
	
	private val verified = ConcurrentHashMap<String, Verified>()
	
	fun stamp(file: File): CalendarMediaFileStamp? =
		file.takeIf { it.isFile }
			?.let { CalendarMediaFileStamp(it.length(), it.lastModified()) }
	
	fun verify(file: File, bytes: Long, checksum: String, check: () -> Unit): Boolean {
		check()
		val stamp = stamp(file) ?: return false
		if (stamp.bytes != bytes) {
			verified.remove(file.path)
			return false
		}
		// Rehash only when the cached stamp and checksum no longer match
		if (verified[file.path] != Verified(stamp, checksum)) {
			// The file is stamped again after hashing to catch a change made while it was being
			// read.
			if (hashFile(file, check) != checksum || stamp(file) != stamp) {
				verified.remove(file.path)
				return false
			}
			verified[file.path] = Verified(stamp, checksum)
		}
		check()
		return true
	}
	
	// Seeds the cache, so a later verify with the same stamp and checksum skips hashing.
	fun remember(file: File, checksum: String) {
		stamp(file)?.let { verified[file.path] = Verified(it, checksum) }
	}
	
	fun clear() {
		verified.clear()
	}
}
