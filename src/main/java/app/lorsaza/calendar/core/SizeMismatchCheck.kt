/*
 * Reports true when the temporary file's length differs from the expected byte count.
 */
package app.lorsaza.calendar.core

import java.io.File

internal class SizeMismatchCheck(
    private val temporary: File,
    private val expected: Long
) {
    suspend operator fun invoke(): Boolean {
        // A missing file has length 0, so it mismatches any nonzero expected size.
        return temporary.length() != expected
    }
}
