/*
 * Returns true when any throwable in the cause chain is CalendarMediaStorageFull or an ENOSPC
 * errno.
 */
package app.lorsaza.calendar.core

import android.system.ErrnoException
import android.system.OsConstants

internal fun Throwable.isStorageFull() =
	generateSequence(this) { it.cause }.any {
		it is CalendarMediaStorageFull ||
			(it is ErrnoException && it.errno == OsConstants.ENOSPC)
	}
