/*
 * Both items are captured by the caller before this runs, so a later change to the selections does
 * not change what gets purged.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState

// Deletes whichever pending item is set, then clears both pending selections.
internal suspend fun CalendarMediaArchivePurge(
    trash: MediaTrashItem?,
    manager: CalendarMediaManager,
    original: MediaOriginalItem?,
    removingTrash: MutableState<MediaTrashItem?>,
    removingOriginal: MutableState<MediaOriginalItem?>
) {
    trash?.let { value ->
        manager.purge(value)
    }
    original?.let { value ->
        manager.purgeOriginal(value)
    }
    // Clearing only happens after both purges return; if either one throws, the selections stay
    // set.
    removingTrash.value = null
    removingOriginal.value = null
}
