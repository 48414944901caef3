/*
 * Fetches one page of media history, passing the optional paging cursor as a URL-encoded query
 * parameter.
 */
package app.lorsaza.calendar.core

import java.net.URLEncoder

internal class HistoryFetch(
    private val manager: CalendarMediaManager,
    private val cursor: String?
) {
    suspend operator fun invoke(): MediaHistoryPage {
        // A null cursor gives the bare path "history"; a cursor "a b" gives "history?cursor=a+b".
        val query = cursor?.let { "?cursor=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        return manager.json.decodeFromJsonElement(
            MediaHistoryPage.serializer(),
            manager.call("history$query")
        )
    }
}
