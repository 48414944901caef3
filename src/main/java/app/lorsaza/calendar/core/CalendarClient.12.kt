/*
 * Each call builds a request with CalendarRequests, suspends on the transport's send, and decodes
 * the returned JSON element with the shared Json instance into the type named by the serializer.
 * The client keeps no state of its own beyond the transport and Json it was given. Errors from the
 * transport, or a reply that does not fit the serializer, propagate to the caller as exceptions.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.Json

// Suspend calls that send a calendar request through the transport and decode the
// JSON reply into a record, a media upload status, a media target, or media usage.
class CalendarClient(private val transport: CalendarTransport, private val json: Json) {
    suspend fun displayCollaborationApply(body: CollaborationApplyBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayCollaborationApply(body)))
    /**
     * Undo is addressed by batchId and, like apply, yields a CalendarRecord.
     */
    suspend fun displayCollaborationUndo(batchId: String, body: CollaborationUndoBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.displayCollaborationUndo(batchId, body)))

    /**
     * Begin and the status lookup decode into the same MediaUploadStatus type.
     */
    suspend fun mediaBegin(householdId: String, body: MediaUploadBegin): MediaUploadStatus =
        json.decodeFromJsonElement(MediaUploadStatus.serializer(), transport.send(CalendarRequests.mediaBegin(householdId, body)))
    suspend fun mediaUploadStatus(householdId: String, uploadId: String): MediaUploadStatus =
        json.decodeFromJsonElement(MediaUploadStatus.serializer(), transport.send(CalendarRequests.mediaUploadStatus(householdId, uploadId)))
    /**
     * The part, status and complete calls are all keyed by the same householdId and uploadId pair.
     */
    suspend fun mediaPartTarget(householdId: String, uploadId: String, body: MediaPartRequest): MediaPartTarget =
        json.decodeFromJsonElement(MediaPartTarget.serializer(), transport.send(CalendarRequests.mediaPartTarget(householdId, uploadId, body)))
    /**
     * Completion decodes into a CalendarRecord, not a MediaUploadStatus.
     */
    suspend fun mediaComplete(householdId: String, uploadId: String, body: MediaCompleteBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaComplete(householdId, uploadId, body)))
    /**
     * Delete and retry act on a single assetId and share the MediaMutationBody type.
     */
    suspend fun mediaDeleteAsset(householdId: String, assetId: String, body: MediaMutationBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaDeleteAsset(householdId, assetId, body)))
    suspend fun mediaRetry(householdId: String, assetId: String, body: MediaMutationBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaRetry(householdId, assetId, body)))
    /**
     * No album id is passed separately here, unlike mediaDeleteAlbum.
     */
    suspend fun mediaSaveAlbum(householdId: String, body: MediaAlbumMutation): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaSaveAlbum(householdId, body)))
    suspend fun mediaDeleteAlbum(householdId: String, albumId: String, body: MediaMutationBody): CalendarRecord =
        json.decodeFromJsonElement(CalendarRecord.serializer(), transport.send(CalendarRequests.mediaDeleteAlbum(householdId, albumId, body)))
    /**
     * The only call with neither a body nor an id beyond householdId.
     */
    suspend fun mediaUsage(householdId: String): MediaUsage =
        json.decodeFromJsonElement(MediaUsage.serializer(), transport.send(CalendarRequests.mediaUsage(householdId)))
}
