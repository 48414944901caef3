/*
 * Asks the manager for the "delivery" response and decodes that JSON element into a list of
 * delivery items with the manager's json.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.builtins.ListSerializer

    /** Fetches the delivery receipts and decodes them as a list of delivery items. */
    internal suspend fun loadReceipts(manager: CalendarMediaManager): List<MediaDeliveryItem> {
        val response=manager.call("delivery")
        return manager.json.decodeFromJsonElement(ListSerializer(MediaDeliveryItem.serializer()),response)
    }
