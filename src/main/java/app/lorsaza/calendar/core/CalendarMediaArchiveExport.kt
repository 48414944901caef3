/*
 * Passes an original item and its destination Uri straight to the manager.
 */
package app.lorsaza.calendar.core

import android.net.Uri

internal suspend fun CalendarMediaArchiveExport(
    manager: CalendarMediaManager,
    item: MediaOriginalItem,
    uri: Uri
) {
    manager.exportOriginal(item, uri)
}
