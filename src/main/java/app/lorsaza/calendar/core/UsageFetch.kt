/*
 * Fetches storage usage from the "usage" call and decodes the JSON into MediaUsage.
 */
package app.lorsaza.calendar.core

internal class UsageFetch(private val manager: CalendarMediaManager) {
    suspend operator fun invoke(): MediaUsage {
        return manager.json.decodeFromJsonElement(
            MediaUsage.serializer(),
            manager.call("usage")
        )
    }
}
