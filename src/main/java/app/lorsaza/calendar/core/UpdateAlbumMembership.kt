/*
 * Adds or removes the asset in an album's id list and submits the album with its revision and a
 * fresh request id.
 */
package app.lorsaza.calendar.core

import java.util.UUID

private suspend fun updateAlbumMembership(
    manager: CalendarMediaManager,
    album: CalendarRecord,
    checked: Boolean,
    ids: List<String>,
    asset: CalendarRecord,
) {
    manager.album(
        album.id,
        album.photoTitle(),
        if (checked) ids + asset.id else ids - asset.id,
        album.revision,
        UUID.randomUUID().toString(),
    )
}
