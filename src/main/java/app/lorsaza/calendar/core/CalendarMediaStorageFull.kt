/*
 * An IOException with the fixed message "storage_full" and an optional cause, visible only within
 * this file.
 */
package app.lorsaza.calendar.core

import java.io.IOException

internal class CalendarMediaStorageFull(cause: Throwable? = null) : IOException("storage_full", cause)
